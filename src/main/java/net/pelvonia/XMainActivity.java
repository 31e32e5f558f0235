/*
 * Drives the main screen's start-up. onCreate sets up prefs, the main view controller and the
 * Facebook callback manager, then plays a ready video or splash ad and runs fLaunchApp after it,
 * or at once, to show the main view or a loading view. Once the app config loads, the activity
 * either prompts for Facebook login (no access token) or asks Phantom for a video ad. Login
 * cancel, ad errors, an empty ad response and a finished, failed or clicked ad all lead to
 * playRadioStream, which clears overlays, shows the main view and starts the default station.
 * appLaunched, set only there, makes later ad callbacks do nothing.
 */
package net.pelvonia;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.adswizz.phantom.AdRequestObjectInterface;
import com.adswizz.phantom.AdResponse;
import com.adswizz.phantom.Phantom;
import com.adswizz.phantom.handlers.AdRequestHandlerInterface;
import com.adswizz.utils.PhantomError;
import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

import sg.vallavio.ads.Ad;
import sg.vallavio.adswizz.Adswizz;
import sg.vallavio.adswizz.AdswizzParams;
import sg.vallavio.api.SocialProfileFacebook;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.Station;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;

import views.facebook.FacebookLoginViewController;

public class XMainActivity extends RadioactiveActivity
{
    /**
     * Facebook permission names; performLogin requests only the birthday read permission.
     */
    public static final String FACEBOOK_USER_BIRTHDAY_PERMISSION_KEY  = "user_birthday";
    public static final String FACEBOOK_PUBLISH_STREAM_PERMISSION_KEY =  "publish_actions";

	public boolean bAllTabsLoaded = false;

    private CallbackManager callbackManager;
    private LoadingViewController loadingView = null;
    private FacebookLoginViewController facebookLoginViewController = null;
    /**
     * Set by showFacebookLogin and never cleared here, so the login prompt appears at most once
     * per activity even if onAppConfigLoaded succeeds again.
     */
    private boolean isFBPrompt = false;
    private boolean configLoaded = false;
    /**
     * Stays false until playRadioStream ends; playAdswizzVideoAds and both ad handler callbacks
     * check it so that ad results arriving after the radio has started are dropped.
     */
    private boolean appLaunched = false;
    /**
     * One instance serves both the ad request and the background event tracking for that ad.
     */
    private Phantom phantom       = new Phantom();
    /**
     * Both are rebuilt on each requestVideoAds call that finds Adswizz info for the station.
     */
    private AdswizzVideoAdRequestHandler videoAdRequestHandler = null;
    private AdRequestObjectInterface     adRequestObject       = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Create main view
    	super.onCreate( savedInstanceState, R.layout.app, false, null );

        Crashlytics.start(this);
		/////////////////////////////////////////////////////////////////
		// Instantiate Radioactive preference interface
		/////////////////////////////////////////////////////////////////

		final RadioactivePrefs prefs = RadioactivePrefs.shared();
        // facebook button
        callbackManager = CallbackManager.Factory.create();

		/////////////////////////////////////////////////////////////////
		// Set Default Station
		/////////////////////////////////////////////////////////////////

		prefs.saveLastPlayedStationToPrefs(prefs.getStationOrDefault(RadioactiveApp.shared.getDefaultStationId()));

		/////////////////////////////////////////////////////////////////
		// Inflate main view - this method assigns this object to the
		// parent controller - "this" reference will be used every time
		// this view needs to push/pop views on the stack
		/////////////////////////////////////////////////////////////////
		
		initViewMain();
		// Must come after initViewMain, because that call is what assigns view_main.
		setViewController(view_main);


        FacebookSdk.sdkInitialize(this);
        /////////////////////////////////////////////////////////////////
        // Set user interface components
        /////////////////////////////////////////////////////////////////
		
		view_main.setVisibility( View.GONE );
		((TextView)findViewById( R.id.main__lbl_loading )).setText(R.string.service_loading);


        /////////////////////////////////////////////////////////////////
        // Create runnable fLaunchApp(): hides the ad views, then shows
        // the main view or, if no config is loaded yet, the loading view
        /////////////////////////////////////////////////////////////////



		Runnable fLaunchApp = new Runnable(){

            @Override
            public void run() {
                // Runs when the start-up ad ends, or directly when no ad played.
                videoView.setVisibility(View.GONE);
                splashAdView.setVisibility(View.GONE);
                // Clearing these first is what lets showMainView make the main view visible; while
                // bIsMediaPlaying is true, it leaves the main view alone.
                prefs.bIsMediaPlaying = false;
                prefs.currentSplashAdPlaying = null;
                // A positive download count means a config is already in hand, so the main view
                // shows at once; otherwise, unless the app is quitting, a loading view waits for
                // the config.
                if (prefs.numConfigDownloads > 0)
                    showMainView();
                else if (!bQuit){
                    // Kept in loadingView so that dismissLoadingScreen can later remove and
                    // release it.
                    loadingView = new LoadingViewController(XMainActivity.this, findViewById(R.id.main__view_loading) , XMainActivity.this, true );
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        };

        /////////////////////////////////////////////////////////////////
        // **       Ad flow
        // ** Video  | VideoView  (if fails flow to main view)
        // ** Splash | SplashView
        /////////////////////////////////////////////////////////////////

        String defaultStationId = prefs.getDefaultStationId(false);
        // Looks for the next playable ad of either the video or the splash type for the default
        // station; null means there is none, and start-up goes straight to fLaunchApp.
        Ad  ad = adsManager.nextPlayableAd(defaultStationId, "video",  "splash");
        if ( ad != null ) {
            boolean bAdPlayed;
            // Marked before playback so that showMainView keeps the main view hidden while the ad
            // is on screen; fLaunchApp clears both values.
            prefs.bIsMediaPlaying        = true;
            prefs.currentSplashAdPlaying = ad;
            if ( Ad.AdType.video == ad.type() ) {
                // fLaunchApp is passed to the ad player in both branches, so the same launch step
                // follows a video or a splash ad.
                bAdPlayed = ( playVideoAd(videoView                   .getClass().getSimpleName(),    ad,   true , true ,  fLaunchApp, true) != null);
            }else {
                bAdPlayed = ( playSplashAd(splashAdView .getClass().getSimpleName(), splashAdView,  ad,         fLaunchApp, true) != null);
            }
            // A null return from playVideoAd or playSplashAd counts as not played. fLaunchApp then
            // runs at once, so start-up never waits on an ad that never starts. Once an ad plays,
            // the pending fQuitIfTooLong callback is cancelled so it cannot fire while the ad plays.
            if ( ! bAdPlayed )
                fLaunchApp.run();
            else
                mHandler.removeCallbacks( fQuitIfTooLong );
        }else{
            fLaunchApp.run();
        }
    }

    /**
     * Creates the XMainViewController bound to the main__view_main layout view, stores it in
     * view_main and also returns it.
     */
    @Override
    protected RadioactiveViewController initViewMain() {
        // This block of code will initialize the main view controller
        // If the layout XML maps to a different controller type, override this method
        view_main = new XMainViewController(this, findViewById(R.id.main__view_main), this);
        return view_main;
    }

    @Override
    protected RadioactivePrefs initPrefs() {
        // The app's prefs object is an XPrefs bound to this activity and its handler.
        return new XPrefs(this, mHandler);
    }

    /**
     * Unless an ad is playing, a pending app message is shown in place of the main view; if there
     * is none, the main view is shown. The loading label is hidden in every case.
     */
    @Override
    protected void showMainView() {
        // Now we will show main view or app error dialog (we wait to show main view until after hiding splash view)
        if (!XPrefs.shared().bIsMediaPlaying) {
            if (view_appMessage != null) {
                view_main.setVisibility(View.GONE);
                view_appMessage.setVisibility(View.VISIBLE);
            } else
                view_main.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.main__lbl_loading).setVisibility(View.GONE);
    }

    @Override
    protected boolean onAppConfigLoaded() {
        // Once the app config is loaded, request video ads or prompt for Facebook login first
        boolean success = super.onAppConfigLoaded();
        // A failed config load starts neither the login prompt nor the ad request, and the base
        // result is returned unchanged.
        if (success) {
            // With no token and the prompt already shown once, neither branch runs, so nothing new
            // starts from here.
            if(AccessToken.getCurrentAccessToken()==null) {
                if (!isFBPrompt)
                    showFacebookLogin();
            }else {
                requestVideoAds();
            }
            configLoaded = success;
        }
        return success;
    }



    /**
     * Tears down the loading and login overlays first. Before launch, an ad with a non-empty media
     * source is played full screen in place of the main view; a null response or an empty source
     * goes straight to the radio. After launch, the call only removes the overlays.
     */
    private void	playAdswizzVideoAds(final AdResponse adResponse)
    {
        dismissLoadingScreen();
        if(!appLaunched) {
            if (adResponse != null && !StringUtils.IsNullOrEmpty(adResponse.mediaFile.source)) {
                view_main.setVisibility(View.GONE);
                videoViewContainer.setVisibility(View.VISIBLE);
                videoViewContainer.bringToFront();
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse(adResponse.mediaFile.source));
                videoView.start();
                videoView.requestFocus();

                // Start and impression are both reported only once the player has prepared the
                // media.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        trackVideoAdsEvent(adResponse, "AdVideoStart");
                        trackVideoAdsEvent(adResponse, "AdImpression");
                    }
                });

                // On completion the video is hidden and stopped and the main view comes back
                // before the completion event is sent and the station starts.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        videoViewContainer.setVisibility(View.GONE);
                        videoView.setVisibility(View.GONE);
                        videoView.stopPlayback();
                        view_main.setVisibility(View.VISIBLE);
                        trackVideoAdsEvent(adResponse, "AdVideoComplete");
                        playRadioStream();
                    }
                });
                // Any playback error sends the user on to the radio stream, so a broken ad does
                // not block start-up.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        playRadioStream();
                        return false;
                    }
                });
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN with a non-empty click-through URL opens it, stops the video
                        // and switches to radio. Returning false leaves the touch unconsumed.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (!StringUtils.IsNullOrEmpty(adResponse.clickThru)) {
                                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                webIntent.setData(Uri.parse(adResponse.clickThru));
                                startActivity(webIntent);
                                videoView.stopPlayback();
                                trackVideoAdsEvent(adResponse, "AdClickThru");
                                playRadioStream();
                            }
                        }
                        return false;
                    }
                });
            } else {
                playRadioStream();
            }
        }
    }

    /**
     * Sends the event through Phantom on a background AsyncTask, keeping the network call off the
     * UI thread; the result is not checked and errors are not reported back.
     */
    private void trackVideoAdsEvent(final AdResponse adResponse, final String eventName){
        new AsyncTask<Void, Integer, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                phantom.trackEvent(adResponse, eventName);
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Targets the last-played station if its id is non-empty, otherwise the default station. An ad
     * is requested only when that station exists and has Adswizz info in prefs; a missing station,
     * missing info or an exception from requestAd sends the user straight to the radio, so
     * start-up cannot stall here. The answer arrives through AdswizzVideoAdRequestHandler.
     */
    private void requestVideoAds(){

        Station station = null;
        if(!StringUtils.IsNullOrEmpty(RadioactivePrefs.shared().getLastPlayedStationIdFromPrefs()))
            station = RadioactivePrefs.shared().getStationOrDefault(RadioactivePrefs.shared().getLastPlayedStationIdFromPrefs());
        else
            station = RadioactivePrefs.shared().getStationOrDefault(XApplication.shared.getDefaultStationId());
        if(station!=null) {
            Adswizz adswizzInfo = getAdswizzInfoFromPrefs(station.id);
            if (adswizzInfo != null) {
                videoAdRequestHandler = new AdswizzVideoAdRequestHandler();
                adRequestObject = new AdRequestObjectInterface();
                // Request timeout set to 5000, in whatever unit Phantom expects.
                adRequestObject.timeout = 5000;
                adRequestObject.zoneId = String.valueOf(adswizzInfo.getSplashVideoZoneId());
                adRequestObject.server = "radioactive.adswizz.com";
                // Targeting tags come from the station id and the cached Facebook user, if any,
                // and are URL-encoded before sending.
                adRequestObject.tagsArray = StringUtils.URLEncode(AdswizzParams.getAdswizzParamsForVAST(station.id, XPrefs.shared().getFacebookUser(false)));
                try {
                    phantom.requestAd(adRequestObject, videoAdRequestHandler, XMainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingScreen();
                    playRadioStream();
                }
            }else{
                dismissLoadingScreen();
                playRadioStream();
            }
        }else{
            dismissLoadingScreen();
            playRadioStream();
        }
    }




    /**
     * Marks the prompt as shown and brings the login controller to the front. The loading view
     * stays, but its spinner is hidden. Cancel removes both overlays and still goes on to request
     * ads without logging in; the login button starts performLogin.
     */
    private void showFacebookLogin(){
        isFBPrompt = true;
        facebookLoginViewController = new FacebookLoginViewController(this, findViewById(R.id.main__facebook_login) , XMainActivity.this);
        if(loadingView!=null)
            loadingView.getProgressLoadingCircle().setVisibility(View.GONE);
        if(facebookLoginViewController!=null){
            facebookLoginViewController.controllerView.bringToFront();
            facebookLoginViewController.setVisibility(View.VISIBLE);
            facebookLoginViewController.getCancelButton().setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    dismissLoadingScreen();
                    if(facebookLoginViewController!=null){
                        facebookLoginViewController.setVisibility(View.GONE);
                        ((ViewGroup)view_main.controllerView).removeView(facebookLoginViewController.controllerView);
                        facebookLoginViewController.deflate();
                        facebookLoginViewController = null;
            }
            // Start-up goes on after cancel exactly as it would for a user who was already logged
            // in.
            requestVideoAds();
        }
    } );
            facebookLoginViewController.getLoginButton().setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    performLogin();
                }
            });
        }
    }

    /**
     * The login result comes back later through onActivityResult, which forwards it to
     * callbackManager, so the callback registered here, just after the login starts, still
     * receives it.
     */
    public void performLogin(){
        Collection<String> permissions = Arrays.asList(XMainActivity.FACEBOOK_USER_BIRTHDAY_PERMISSION_KEY);
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Toast.makeText(XMainActivity.this, themesManager.getText("share_msg_fbLoggedIn"),
                        Toast.LENGTH_SHORT).show();
                getUserProfile();
                requestVideoAds();
            }

            @Override
            public void onCancel() {
                Toast.makeText(XMainActivity.this, themesManager.getText("Share__msg_FBLogInCancel"),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a Graph "me" request with the current token. On completion it builds a profile from
     * the returned JSON, stores it, and stores the Adswizz parameters derived from it. Any
     * exception is logged to Crittercism when that is enabled and then printed, and the stored
     * user is left unchanged.
     */
    private void getUserProfile(){
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        try {
                            SocialProfileFacebook user = new SocialProfileFacebook(object);
                            RadioactivePrefs.shared().setFacebookUser(user, XMainActivity.this);
                            RadioactivePrefs.shared().setAdswizzUrlParams(user.getAWSParamsFromFacebookProfile());
                        }catch (Exception e){
                            if ( RadioactiveApp.hasCrittercism )
                                Crittercism.logHandledException(e);
                            e.printStackTrace();
                        }
                    }
                });
        request.executeAsync();
    }


    /**
     * Removes the loading and login controllers from the main view group, deflates them and nulls
     * both fields. Each step is null-guarded, so calling this again, as several flows do, does
     * nothing.
     */
    private void dismissLoadingScreen(){
        if(loadingView!=null){
            loadingView.setVisibility(View.GONE);
            ((ViewGroup)view_main.controllerView).removeView(loadingView.controllerView);
            loadingView.deflate();
            loadingView = null;
        }
        if(facebookLoginViewController!=null){
            facebookLoginViewController.setVisibility(View.GONE);
            ((ViewGroup)view_main.controllerView).removeView(facebookLoginViewController.controllerView);
            facebookLoginViewController.deflate();
            facebookLoginViewController = null;
        }
    }


    /**
     * Closes every overlay and the video, shows the main view and selects the default station. If
     * playback is already running, it is stopped first so that the selection plays the new
     * station. appLaunched is set last, and from then on ad callbacks do nothing.
     */
    private void playRadioStream(){
        dismissLoadingScreen();
        videoViewContainer.setVisibility( View.GONE );
        videoView         .setVisibility( View.GONE );
        view_main         .setVisibility( View.VISIBLE );
        // Uses the default station id, not the last-played id that requestVideoAds used for ad
        // targeting.
        Station station = XPrefs.shared().getStationOrDefault(XApplication.shared.getDefaultStationId());
        showMainView();
        if (station!=null ) {
            if ( ! RadioactiveAudioStatus.shared.bPlaybackStarted ) {
                view_main.Stations__onStationSelected(station.id);
            }else {
                // stop the current playback first
                view_main.RadioactiveService__onStopPlayback();
            	// force play on station that's been cued
                view_main.Stations__onStationSelected(station.id);
            }
        }
        appLaunched = true;
    }

    /**
     * These lifecycle overrides do nothing beyond calling RadioactiveActivity.
     */
    @Override
    public void onPause() {
		super.onPause();
	}
    @Override
	public void onStop() {
		super.onStop();
	}
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    @Override
	public void onResume() {
		super.onResume();
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook must see activity results for the performLogin callback to fire; the base class
        // gets them afterwards.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		// A first press of search is swallowed. A first press of back or home goes first to the
		// top stacked controller, which pops when it does not handle the key; with an empty stack
		// it goes to the main view, and to the base class only if the main view declines it.
		// Repeated presses and other keys go to the base class.
		if ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 ) {
		} else if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0 ) {
			// Pops view controllers off the stack before handing the key on
			if ( view_main.view_stackable.stack.isEmpty() ) {
				if ( ! view_main.onBackButtonPressed() )
			        return super.onKeyDown( keyCode, event );
			}else{
				if ( ! view_main.view_stackable.getTopController().onBackButtonPressed() )
					view_main.popViewFromStack();
			}
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * These methods pass the call to the main view controller, which owns the view stack.
	 */
	public void pushViewOnStack( RadioactiveViewController view ){
		view_main.pushViewOnStack( view );
	}

	public void popViewFromStack(){
		view_main.popViewFromStack();
	}
	public void stopSpecialVideoMediaPlaybackOnPop(){
		view_main.stopSpecialVideoMediaPlaybackOnPop();
	}
	public void stopSpecialAudioMediaPlaybackOnPop(){
		view_main.stopSpecialAudioMediaPlaybackOnPop();
	}

	@Override
	public void RadioactiveService__onServiceDisconnected() {
		super.RadioactiveService__onServiceDisconnected();
		if ( criticalError != null ){
		}
	}
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError){
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError );
	}
	@Override
	public void RadioactiveService__onStartPlayback(Station stationToPlay){
		super.RadioactiveService__onStartPlayback(stationToPlay);
	}
	
	/**
	 * Only the app-message child is handled: it is hidden, deflated and cleared, so the following
	 * showMainView reveals the main view. Any other child is ignored.
	 */
	@Override
	public void View__closeChild(RadioactiveViewController child){
		if ( child == view_appMessage ) {
			view_appMessage.setVisibility(View.GONE);
			view_appMessage.deflate();
			view_appMessage = null;
			showMainView();
		}
	}
	
	/**
	 * Called once only when user presses menu button the first time
	 */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // The first menu item, the quit entry, gets its icon from the current theme.
        menu.getItem(0).setIcon( themesManager.getImageDrawable("menu__main_quit") );
        return true;
    }

	/**
	 * Called when the user selects a menu item
	 */

	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
    	boolean handled = false;
		// Only the quit item is handled here; every other item goes to the base class.
		switch( item.getItemId() ){
			case R.id.quit:
				quit();
				handled = true;
				break;
		}
		if ( ! handled )
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Always true, so the menu is shown as inflated, with no changes.
		return true;
	}


	/**
	 * Phantom's callbacks for the start-up video ad. Both do nothing once the app has launched. An
	 * error goes to the radio stream, and a ready response goes to playback.
	 */
	private class AdswizzVideoAdRequestHandler implements AdRequestHandlerInterface {

        @Override
        public void onResponseError(PhantomError adError) {
            if(!appLaunched){
                dismissLoadingScreen();
                playRadioStream();
            }
        }

        @Override
        public void onResponseReady(AdResponse adResponse) {
            if(!appLaunched)
                playAdswizzVideoAds(adResponse);
        }
    }
}
