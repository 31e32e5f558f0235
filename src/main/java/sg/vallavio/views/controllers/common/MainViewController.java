/*
 * Runs the app's main screen. It wires the play/stop button, the track metadata labels and the
 * album cover, and shows other views in one of four ways: a screen popup, an alert dialog, a push
 * onto the current stack, or a new stack. Opening a new stack hides the main layout, and popping
 * the last entry shows it again. The constructor registers the controller with the activity's
 * service and themes manager, and their callbacks update the button icon, the labels and the
 * cover. Starting playback may first play a pre-roll audio ad, with the real start passed as the
 * completion runnable. Three inner rotators each fetch the next playable ad from the activity's
 * ads manager and hand it to the activity to play; when nothing was played, they re-post
 * themselves on the activity handler after 1000 ms.
 */
package sg.vallavio.views.controllers.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import sg.vallavio.ads.Ad;
import sg.vallavio.ads.AdsRotator;
import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.analytics.Analytics;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.themes.Theme;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.stationselector.StationsSelectorViewController;

/**
 * Main view is the primary view shown in the app (although there may be overlay views on top of it).
 * It provides access to the popup, dialog and stackable views.
 */
public class MainViewController extends RadioactiveViewController
			implements
			ThemesManager.IThemeListener,
			AdsRotator.IAdsListener,
			StationsSelectorViewController.StationsListener
	{
	
	public int currentPage = 0;
	public TextView lbl_metaArtistName = null;
	public TextView lbl_metaTrackTitle = null;
	public ImageView img_albumCover = null;
	public ImageView img_banner = null;
	
	/**
	 * Set by showScreenPopup. hideScreenPopup only hides this popup and never clears the
	 * reference, so it still names the last popup shown, and View__closeChild compares against it.
	 */
	public RadioactiveViewController opened_popup = null;
	/**
	 * This field initializer runs after the super(...) call and before the constructor body, so
	 * the lookup happens once the base controller has been built.
	 */
	public final ViewGroup view_main = (ViewGroup) findViewByName("main__main");
	/**
	 * openAndShowStackWithView shows this container and hides view_main. popViewInfoFromStack
	 * reverses that once the stack is empty.
	 */
	public final RadioactiveStackableViewController view_stackable;
	
	protected ImageButton btn_playstop;
	
		/**
		 * Widgets are looked up before the click listeners are attached. Registration with the
		 * service and the themes manager comes last, because their callbacks use btn_playstop and
		 * the metadata views.
		 */
		public MainViewController(final RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener) {
		super("main", activity, _controllerView, _listener);
		
		this.view_stackable = new RadioactiveStackableViewController(activity,
																		findViewByName("main__placeholder"),
																		this);
		
		// Starts hidden. It appears only when a view is pushed or a new stack is opened.
		this.view_stackable.setVisibility(View.GONE);
		
		this.btn_playstop = findImageButtonByName("player__btn_play");
		this.lbl_metaArtistName	= findTextViewByName(	"lbl_metaArtistName");
		this.lbl_metaTrackTitle = findTextViewByName(	"lbl_metaTrackTitle");
		// Selecting the labels lets a marquee ellipsize, if the layout sets one, scroll long
		// artist and title text. Both labels are null-checked because the layout may not contain
		// them.
		if(this.lbl_metaArtistName != null) this.lbl_metaArtistName.setSelected(true);
		if(this.lbl_metaTrackTitle != null) this.lbl_metaTrackTitle.setSelected(true);
		this.img_albumCover = findImageViewByName(		"player__img_albumCover");
		
		this.setOnClickListener(this.btn_playstop, this.img_albumCover);
		
		// This registration makes the controller receive the RadioactiveService__ callbacks below.
		// The themes manager registration delivers the ThemesManager__ callbacks.
		this.mainActivity.service.registerListener(this);
		this.mainActivity.themesManager.registerListener(this);
	}
		
	/**
	 * Hook for applying settings based on the app config; does nothing here.
	 */
	public void onAppConfigUpdated() {
	}
	
		/**
		 * Hides any popup already open first, so at most one popup is visible at a time. The
		 * argument is not null-checked, and a null popup throws at setVisibility.
		 */
		public void showScreenPopup( RadioactiveViewController popup) {
		this.hideScreenPopup();
		this.opened_popup = popup;
		this.opened_popup.setVisibility(View.VISIBLE);
	}
	
	public void hideScreenPopup() {
		if(this.opened_popup != null)
			this.opened_popup.setVisibility(View.GONE);
	}
	
	public void openAndShowStackWithView( final RadioactiveViewController view) {
		this.openAndShowStackWithView(new RadioactiveStackedViewControllerInfo(view));
	}
	
	/**
	 * Reports the view as opened every time, unlike pushViewOnStack, which skips views with an
	 * empty id. It then swaps the main layout for the stack container.
	 */
	public void openAndShowStackWithView( final RadioactiveStackedViewControllerInfo viewInfo) {
		Analytics.ReportViewOpened(viewInfo.viewController.controllerId);
		this.view_stackable.openNewStack(viewInfo);
		this.view_main.setVisibility(View.GONE);
		this.view_stackable.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Display a view as a dialog popup
	 * @param _view the view to show in the dialog
	 */
	public void showViewDialog(final RadioactiveViewController _view) {
	    // Show the view into a popup dialog
	    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setView(_view.controllerView);
        builder.setTitle(_view.displayTitle);
	    // The close button's label comes from the themed text key "common_btn_close".
	    builder.setNegativeButton(this.mainActivity.themesManager.getText("common_btn_close"), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        		dialog.dismiss();
			    	// The view is deflated only when this button is pressed. Dismissing the dialog
			    	// by back press or an outside touch does not go through this listener.
			    	_view.deflate();
	        		}
	    	});
	    AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Passed to showView, which switches on it to pick the presentation.
	 */
	public enum ShowType {
		/** View is shown as a popup */POP_UP,
		/** View is show as an dialog */DIALOG,
		/** View is pushed onto the current stack */STACK_ADD,
		/** A new stack is opened with the view */STACK_NEW
		}
	
	/**
	 * Each of the four ShowType values maps to one of the presentation methods above. The switch
	 * has no default branch.
	 */
	public void showView( final RadioactiveViewController view, ShowType type) {
		switch(type) {
		case POP_UP:
			this.showScreenPopup(view);
			break;
		case DIALOG:
			this.showViewDialog(view);
			break;
		case STACK_ADD:
			this.pushViewOnStack(view);
			break;
		case STACK_NEW:
			this.openAndShowStackWithView(view);
			break;
			}
		}

	/**
	 * Starts playback for a station, playing a pre-roll audio ad first if one is available.
	 */
	public void doStartPlaybackWithStation(final Station station)
		{
		
		// Blocks repeated taps while a pre-roll ad or the start request is pending. The runnable
		// restores clickability only; enabled is restored by the onStartPlayback and
		// onStopPlayback callbacks.
		btn_playstop.setEnabled(false);
		btn_playstop.setClickable(false);
		
		// The real start of the station. It either runs at once or is handed to playAudioAd to run
		// after the ad.
		Runnable fLaunchPlayback = new Runnable() {
			@Override 
			public void run() {
			        btn_playstop.setClickable(true);
		    		mainActivity.service.doStartPlaybackWithStation(station);  
				}
			};	
		
		// Asks for an ad of category "audio" for this station's id. A null result means there is
		// no pre-roll ad, and playback starts directly.
		Ad ad = this.mainActivity.adsManager.nextPlayableAd(station.id, "audio");
		
		//
		// Check if pre-roll audio ad is available
		//
		if (ad != null)
			{
			//
			// play pre-roll first, then start playback of music
			//
			this.mainActivity.playAudioAd("audio", ad, fLaunchPlayback);
			}
		else
			{
			///start music playback
			fLaunchPlayback.run();
			}
		}
	
	
	public void pushViewOnStack( final RadioactiveViewController view) {
		this.pushViewOnStack(new RadioactiveStackedViewControllerInfo(view));
	}
	
	/**
	 * Null info or a null controller is ignored. Views with an empty id are pushed without an
	 * analytics report. Unlike openAndShowStackWithView, this makes the stack visible but leaves
	 * view_main as it is.
	 */
	public void pushViewOnStack( final RadioactiveStackedViewControllerInfo viewInfo) {
		if(viewInfo == null || viewInfo.viewController == null) return;
		String viewId = viewInfo.viewController.controllerId;
		if(!StringUtils.IsNullOrEmpty(viewId))
			Analytics.ReportViewOpened(viewInfo.viewController.controllerId);
		if(this.view_stackable.getVisibility() != View.VISIBLE)
			this.view_stackable.setVisibility(View.VISIBLE);
		this.view_stackable.push(viewInfo);
	}
		
	/**
	 * Pops one entry. When the stack is empty afterwards, it hides the stack container and shows
	 * the main layout again. It returns whatever the stack's pop returned.
	 */
	public RadioactiveStackedViewControllerInfo popViewInfoFromStack() {
		RadioactiveStackedViewControllerInfo poppedInfo = this.view_stackable.pop();
		if(this.view_stackable.stack.isEmpty()) {
			this.view_stackable.setVisibility(View.GONE);
			this.view_main.setVisibility(View.VISIBLE);
			}
		return poppedInfo;
	}

	/**
	 * Pop a view from the stackable popup. If its the last, it will hide the popup.
	 */
	public void popViewFromStack() {
		// Pops for the visibility side effect and discards the popped info.
		this.popViewInfoFromStack();
	}
	
	/**
	 * Both media-stop hooks are passed through to the stack container.
	 */
	@Override
	public void stopSpecialVideoMediaPlaybackOnPop() {
		this.view_stackable.stopSpecialVideoMediaPlaybackOnPop();
	}

	@Override
	public void stopSpecialAudioMediaPlaybackOnPop() { 
		this.view_stackable.stopSpecialAudioMediaPlaybackOnPop();
	}

    @Override
    public void RadioactiveService__onFileDownloadOperationCompleted(final String fileUrl, boolean bCompletedWithError) {
        super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
        // Redraws the cover only when the download succeeded and its URL equals the current song's
        // cover URL; every other download is ignored. fileUrl is dereferenced only when there was
        // no error and metadata exists.
        if(!bCompletedWithError &&
       		 	(RadioactiveAudioStatus.shared.currentMeta != null) &&
       		 	fileUrl.equals(RadioactiveAudioStatus.shared.currentMeta.cover_url))
            this.aux__displayMetaCover(RadioactiveAudioStatus.shared.currentMeta, this.img_albumCover);
    }
    
	@Override
	public void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult result) {
		super.RadioactiveService__onAdsWizzAdAvailable(result);
	}
	
	@Override
	public void RadioactiveService__onSongUpdate(final Song musicMeta) {
		super.RadioactiveService__onSongUpdate(musicMeta);
		
		// The base helper fills the cover and the two labels from the new song.
		this.aux__onMetaUpdated(musicMeta, this.img_albumCover, this.lbl_metaTrackTitle, this.lbl_metaArtistName);
		}
	
	@Override
	public void RadioactiveService__onStartPlayback(final Station musicStation) {
        // Re-enables the button that doStartPlaybackWithStation disabled. The stop icon is shown
        // only when a station is reported.
        btn_playstop.setEnabled(true);
		if(musicStation != null)
			{
            btn_playstop.setImageDrawable(mainActivity.themesManager.getButtonDrawable("player__btn_stop"));
			}
		}
	
	@Override
	public void RadioactiveService__onStopPlayback() {
        btn_playstop.setEnabled(true);
		// The play icon is set only when a saved or default station exists; otherwise the icon
		// stays unchanged.
		Station station = RadioactivePrefs.shared().getStationOrDefault(null);
		if(station != null)
			{
	        btn_playstop.setImageDrawable(mainActivity.themesManager.getButtonDrawable("player__btn_play"));
			}
		}
	
	@Override
	public void ad__changed(Ad ad, View adView) { }
	
	@Override
	public void ad__clicked(Ad ad) { }
	
	@Override
	public void View__viewClicked(RadioactiveViewController view, View v)
		{
		}
	
	@Override
	public void ThemesManager__onThemeDownloaded(Theme theme) { }

	@Override
	public void ThemesManager__onThemeUnzipped(Theme theme) { }

	@Override
	public void ThemesManager__onThemeUpdated(Theme theme) {
		// Null themes and themes other than the current one are ignored. Only an update to the
		// active theme re-applies it.
		if(theme == null) return;
		if(theme.getName().equals(this.mainActivity.themesManager.getCurrentThemeName()))
			{
			this.applyTheme();
			}
		}
	
	/**
	 * Returns false, so flings are not consumed here.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
        return false;
		}
	
	@Override
	public void Stations__onStationSelected(String stationId)
		{
		// Stores the chosen station as last played. If the id is not in stationsById, the map's
		// null result is passed on unchanged. The button icon then reflects whether playback is
		// running, the cover is reset to the no-cover image, and the open popup is hidden.
		if(stationId != null)
			{
			RadioactivePrefs prefs = RadioactivePrefs.shared();
			prefs.saveLastPlayedStationToPrefs(prefs.stationsById.get(stationId));
	        this.btn_playstop.setImageDrawable(this.mainActivity.themesManager.getButtonDrawable(RadioactiveAudioStatus.shared.bPlaybackStarted ?  "player__btn_stop" : "player__btn_play"));
	        this.img_albumCover.setImageDrawable(this.mainActivity.themesManager.getImageDrawable("common__nocover"));
	        this.hideScreenPopup();
        }
		}
	
	/**
	 * Prefers the station in the shared audio status and falls back to the saved or default
	 * station. With neither, a toast from the themed text "player_selectStation" is shown and
	 * nothing starts.
	 */
	protected void doStartPlayback() {
		Station station = RadioactiveAudioStatus.shared.currentStation;
		if(station == null) station = RadioactivePrefs.shared().getStationOrDefault(null);
		
		if (station == null) {
			this.showToast(this.mainActivity.themesManager.getText("player_selectStation"));
			} else {
			this.doStartPlaybackWithStation(station);
			}
		}
	
    /**
     * Handling for stackable child closing
     */
	@Override
		public void View__closeChild(RadioactiveViewController child) {
		// Compared by identity. A child that is the remembered popup is hidden; any other child is
		// treated as the top of the stack and popped.
		if(child == this.opened_popup) {
			this.hideScreenPopup();
		} else {
			this.popViewFromStack();
			}
		}
	
	@Override
	public boolean onBackButtonPressed() {
		if(this.view_stackable != null) {
			if(this.view_stackable.stack != null) {
				// The top view gets the button first; only when it declines is it popped. Either way
				// the event is consumed. An empty stack goes to the superclass.
				if (!this.view_stackable.stack.isEmpty()) {
					// Give in-stack view a chance to handle the button, before handling it at this level
					if (!this.view_stackable.getTopController().onBackButtonPressed()) {
						this.popViewFromStack();
						}
					return true;
					}
			} else {
				// Both null cases only log under tag "XXX" and then fall through to the superclass
				// handling.
				Log.i("XXX", "view_stackable.stack is null");
				}
		} else {
			Log.i("XXX", "view_stackable is null");
			}
		return super.onBackButtonPressed();
		}
	
	/**
	 * Rotates image, video and audio ads using an optional image view and an optional video view.
	 * The uid keys the activity's completion callbacks and its audio stop. Each run fetches one ad
	 * and, when nothing is played, retries one second later. With no ad, the default image is
	 * shown, or the image view is hidden if there is no default image.
	 */
	public class AdsXRotator extends AdsRotator
	{
		protected ImageView adView;
		protected VideoView videoView;
		protected Drawable defaultImage;
		
		/**
		 * Sets the inherited rotator fields, puts a click listener on the image view and a touch
		 * listener on the video view, and loads the themed default image "ads__img_default" last.
		 */
		public AdsXRotator(String _uid, String _station, String[] _adCategories, ImageView _adView, VideoView _videoView, boolean _doClick) {
			this.uid 			= _uid;
			this.doClick		= _doClick;
			this.station		= _station;
			this.adCategories 	= _adCategories;
			
			this.adView = _adView;
			if (this.adView != null) {
				this.adView.setOnClickListener(new View.OnClickListener()
					{
					@Override
					public void onClick(View v)
						{
						// inform listeners
						for (AdsRotator.IAdsListener adListener : AdsXRotator.this.getListeners() ) {
							if (adListener != null) {
								// mAd can still be null if the view is tapped before any ad is
								// loaded. Listeners receive it as it is.
								adListener.ad__clicked(AdsXRotator.this.mAd);
								}
							}
						// handle default action
						if (AdsXRotator.this.doClick) {
							MainViewController.this.mainActivity.onAdClicked(AdsXRotator.this.mAd);
							}
						}
					});
				}

			this.videoView = _videoView;
			if (this.videoView != null) {
				// OnTouchListener fires for every touch event (down, move, up); only the down of a
				// tap counts as the click. The return value decides whether the VideoView still gets
				// the event.
				this.videoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
						// inform listeners
						for (AdsRotator.IAdsListener adListener : AdsXRotator.this.getListeners() ) {
							// Only ACTION_DOWN reaches this point. Listeners are notified once per
							// tap.
							if (adListener != null) {
								adListener.ad__clicked(AdsXRotator.this.mAd);
								}
							}
						// do default action
						return AdsXRotator.this.doClick ? MainViewController.this.mainActivity.onAdClicked(AdsXRotator.this.mAd) : false;
						}
					});
				}
			
			defaultImage= mainActivity.themesManager.getImageDrawable("ads__img_default");
		}
		
		/**
		 * Acts only when the station is unset or different. Example: with station "A", reInit("A")
		 * does nothing, while reInit("B") restarts on "B". An empty string still restarts the
		 * rotation but keeps the old station, so reInit("") with "A" runs again for "A".
		 */
		@Override
		public void reInit(String _station) {
			if (this.station == null || !this.station.equals(_station)) {
				// Cancels the old ad's pending completion runnable, stored under this uid, so it
				// cannot fire after the restart.
				Runnable callback = MainViewController.this.mainActivity.onCompletionCallbacks.get(this.uid);
				if (callback != null) {
					MainViewController.this.mainActivity.mHandler.removeCallbacks(callback);
					}
				if (!"".equals(_station)) {
					this.station = _station;
				}
				if (this.adView != null) {
					this.adView.setImageDrawable(this.defaultImage);
				}
				if (this.mAd != null) {
					// Stops playback according to the type of the current ad. Image ads need
					// nothing beyond the default image set above. With no current ad, a queued
					// retry of this rotator is removed instead.
					switch(this.mAd.type()) {
						case video:
							if (this.videoView != null) {
								this.videoView.stopPlayback();
							}
							break;
						case audio:
							MainViewController.this.mainActivity.stopAudioFile(this.uid);
							break;
						default:
							break;
					}
					this.mAd = null;
				} else {
					// adRunner running
					MainViewController.this.mainActivity.mHandler.removeCallbacks(this);
				}
				// Runs synchronously, so the new station's first ad is requested at once rather
				// than after a delay.
				this.run();
			}
		}

		/**
		 * Replaces the image view and gives it the same click behaviour as the constructor.
		 */
		public void setAdView(ImageView _adView) {
			this.adView = _adView;
			if(this.adView != null) {
				this.adView.setOnClickListener(new View.OnClickListener()
					{
					@Override
						public void onClick(View v)
							{
							// inform listeners
							for (AdsRotator.IAdsListener adListener : AdsXRotator.this.getListeners() ) {
								if (adListener != null) {
									adListener.ad__clicked(AdsXRotator.this.mAd);
									}
								}
							// do default
							if (AdsXRotator.this.doClick) {
								MainViewController.this.mainActivity.onAdClicked(AdsXRotator.this.mAd);
								}
							}
					});
				}
		}

		/**
		 * Unlike the constructor's listener, this one does not filter on ACTION_DOWN. Listeners
		 * and onAdClicked are therefore reached for every touch event of a gesture.
		 */
		public void setVideoView(VideoView _videoView) {
			this.videoView = _videoView;
			if(this.videoView != null) {
				this.videoView.setOnTouchListener(new View.OnTouchListener()
					{
					@Override
						public boolean onTouch(View v, MotionEvent event)
							{
							// inform listeners
							for (AdsRotator.IAdsListener adListener : AdsXRotator.this.getListeners() ) {
								if (adListener != null) {
									adListener.ad__clicked(AdsXRotator.this.mAd);
									}
								}
							// Do default action.
							return AdsXRotator.this.doClick ? MainViewController.this.mainActivity.onAdClicked(AdsXRotator.this.mAd) : false;
							}
					});
				}
		}
		
		public VideoView getVideoView() {
			return this.videoView;
		}
		
		public ImageView getAdView() {
			return this.adView;
		}
		
		public void setDefaultImage(Drawable image) {
			this.defaultImage = image;
		}
		
		public Drawable getDefaultImage() {
			return this.defaultImage;
		}
		
		/**
		 * Synchronized on the rotator. Removing both the pending completion and any queued copy of
		 * itself leaves at most one pending run. Listeners are told about the new ad, together
		 * with the view that will show it, before the activity plays it. An ad counts as played
		 * when the activity's play method returns non-null.
		 */
		@Override
		public synchronized void run() {
			// before running new ad, make sure to remove any pending completion callback
			Runnable callback = MainViewController.this.mainActivity.onCompletionCallbacks.get(this.uid);
			if (callback != null) {
				MainViewController.this.mainActivity.mHandler.removeCallbacks(callback);
			}
			// in any case remove self from the handler message queue.
			MainViewController.this.mainActivity.mHandler.removeCallbacks(this);
			

			// Try to get a playable ad
			this.mAd = MainViewController.this.mainActivity.adsManager.nextPlayableAd(this.station, this.adCategories);
			
			boolean bAdPlayed = false;
			if(this.mAd != null) {
				switch(this.mAd.type()) {
					case image:
						//Call listeners
						for (AdsRotator.IAdsListener adListener : this.getListeners() ) {
							if (adListener != null) {
								adListener.ad__changed(this.mAd, this.adView);
								}
							}
						bAdPlayed = MainViewController.this.mainActivity.playSplashAd(this.uid, this.adView, this.mAd, this) != null;
						break;
					case video:
						//Call listeners
						for (AdsRotator.IAdsListener adListener : this.getListeners() ) {
							if (adListener != null) {
								adListener.ad__changed(this.mAd, this.videoView);
								}
							}
						bAdPlayed = MainViewController.this.mainActivity.playVideoAd(this.uid, this.mAd, false, false, this) != null;
						break;
					case audio:
						//Call listeners
						for (AdsRotator.IAdsListener adListener : this.getListeners() ) {
							if (adListener != null) {
								// Audio ads have no view, so listeners receive null.
								adListener.ad__changed(this.mAd, null);
									}
								}
						bAdPlayed = MainViewController.this.mainActivity.playAudioAd(this.uid, this.mAd, this) != null;
						break;
					default:
						break;
					}
				} else {
				// With no ad, the image view shows the default image, or is hidden when there is
				// none. The video view is always hidden.
				if (this.adView != null) {
					if(this.defaultImage != null) {
						this.adView.setVisibility(View.VISIBLE);
						this.adView.setImageDrawable(this.defaultImage);
					}
					else {
						this.adView.setVisibility(View.GONE);
					}
				}
				if (this.videoView != null) {
					this.videoView.setVisibility(View.GONE);
				}
			}
			// Retry loop. Example: no ad at time 0 means another attempt at about 1 s, then about
			// 2 s, until some ad plays.
			if (bAdPlayed == false) {
				MainViewController.this.mainActivity.mHandler.postDelayed(AdsXRotator.this, 1000);
				}
			}
		
	}

	
	/**
     * Rotates image ads in a single image view.
     */
	public class AdImageRotator extends AdsRotator
	{
		protected ImageView adView;
		protected Drawable defaultImage;
		/**
		 * visibility is the level requested for the whole rotator. visibilityIfNoAd is what the
		 * view uses while showing the default image, and setNoAdVisibilityToAdView combines the
		 * two.
		 */
		protected int visibilityIfNoAd = View.VISIBLE;
		protected int visibility = View.VISIBLE;
		/**
		 * True while the last run found no ad. setVisibility uses it to choose between the no-ad
		 * rule and applying visibility directly.
		 */
		protected boolean showDefaultImage = true;
		public AdImageRotator(String _uid, String _station, String[] _adCategories, ImageView _adView, boolean _doClick) {
			this.uid 			= _uid;
			this.doClick		= _doClick;
			this.station		= _station;
			this.adCategories 	= _adCategories;
			
			this.adView = _adView;
			if (this.adView != null) {
				this.adView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// inform listeners
						for (AdsRotator.IAdsListener adListener : AdImageRotator.this.getListeners() ) {
							if (adListener != null) {
								adListener.ad__clicked(AdImageRotator.this.mAd);
								}
							}
						// handle default action
						if (AdImageRotator.this.doClick) {
							MainViewController.this.mainActivity.onAdClicked(AdImageRotator.this.mAd);
							}
						}
					});
				}
			// setDefaultImage also applies the no-ad visibility to the view, so the view starts in
			// its no-ad state.
			this.setDefaultImage(mainActivity.themesManager.getImageDrawable("ads__img_default"));
		}
		
		/**
		 * While an ad is shown, the value goes straight to adView without a null check. Otherwise
		 * it goes through the no-ad rule.
		 */
		public void setVisibility(int _visibility) {
			this.visibility = _visibility;
			
			if(this.showDefaultImage) {
				this.setNoAdVisibilityToAdView();
			} else {
				this.adView.setVisibility(this.visibility);
			}
		}
		
		public int getVisibility() {
			return this.visibility;
		}
		
		public int getVisibilityIfNoAd() {
			return this.visibilityIfNoAd;
		}
		
		/**
		 * Uses the same station rule as AdsXRotator, including keeping the station on an empty
		 * string. It shows the default image, but it stops no playback.
		 */
		@Override
		public void reInit(String _station) {
			if (this.station == null || !this.station.equals(_station)) {
				Runnable callback = MainViewController.this.mainActivity.onCompletionCallbacks.get(this.uid);
				if (callback != null) {
					MainViewController.this.mainActivity.mHandler.removeCallbacks(callback);
					}
				if (!"".equals(_station)) {
					this.station = _station;
					}
				this.setDefaultImageToAdView();
				if (this.mAd == null) {
					// adRunner running
					MainViewController.this.mainActivity.mHandler.removeCallbacks(this);
				} else {
					this.mAd = null;
					}
				this.run();
				}
			}

		public void setVisibilityIfNoAd(int _visibility) {
			this.visibilityIfNoAd = _visibility;
		}

		public ImageView getAdView() {
			return this.adView;
		}
		
		/**
		 * After installing the click listener, it puts the default image and the no-ad visibility
		 * on the new view even when an ad is current. The next run replaces them.
		 */
		public void setAdView(ImageView _adView) {
			this.adView = _adView;
			if(this.adView != null) {
				this.adView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// inform listeners
						for (AdsRotator.IAdsListener adListener : AdImageRotator.this.getListeners()) {
							if (adListener != null) {
								adListener.ad__clicked(AdImageRotator.this.mAd);
								}
							}
						// do default
						if (AdImageRotator.this.doClick) {
							MainViewController.this.mainActivity.onAdClicked(AdImageRotator.this.mAd);
							}
						}
					});
				}
			this.setDefaultImageToAdView();
		}

		/**
		 * A GONE or INVISIBLE rotator overrides visibilityIfNoAd. Example: visibility VISIBLE with
		 * visibilityIfNoAd GONE gives GONE, and visibility INVISIBLE with visibilityIfNoAd VISIBLE
		 * gives INVISIBLE.
		 */
		private void setNoAdVisibilityToAdView() {
			if (this.adView == null) return;
			//If main view is GONE / INVISIBLE, make the img none as well!
			int effectiveVisibility = this.visibilityIfNoAd;

			switch(this.visibility) {
				case View.GONE:
				case View.INVISIBLE:
					effectiveVisibility = this.visibility;
					break;
				default:
					break;
				}

			this.adView.setVisibility(effectiveVisibility);
		}

		/**
		 * Stores the image and re-applies visibility only. The drawable reaches the view through
		 * setDefaultImageToAdView.
		 */
		public void setDefaultImage(Drawable image) {
			this.defaultImage = image;
			this.setNoAdVisibilityToAdView();
		}
		
		public Drawable getDefaultImage() {
			return this.defaultImage;
		}
		
		private void setDefaultImageToAdView() {
			if (this.adView != null) {
				// A null default image leaves whatever drawable the view already had.
				if(this.defaultImage != null) {
					this.adView.setImageDrawable(this.defaultImage);
					}
				this.setNoAdVisibilityToAdView();
				}
			}

		@Override
		public synchronized void run() {
			// before running new ad, make sure to remove any pending completion callback
			Runnable callback = MainViewController.this.mainActivity.onCompletionCallbacks.get(this.uid);
			if (callback != null) {
				MainViewController.this.mainActivity.mHandler.removeCallbacks(callback);
				}
			// in any case remove self from main message queue.
			MainViewController.this.mainActivity.mHandler.removeCallbacks(this);
			
			this.mAd = MainViewController.this.mainActivity.adsManager.nextPlayableAd(this.station, this.adCategories);

			boolean bAdPlayed = false;
			// Starts in default mode and leaves it only when an ad is fetched. A fetched ad that
			// is not an image still counts as not played, so it is retried after one second.
			this.showDefaultImage = true;
			if(this.mAd != null) {
				this.showDefaultImage = false;
				switch(this.mAd.type()) {
					case image:
						//Call listeners
						for (AdsRotator.IAdsListener adListener : this.getListeners() ) {
							if (adListener != null) {
								adListener.ad__changed(this.mAd, this.adView);
								}
							}
						// Applies the rotator's requested visibility before the splash ad is
						// shown. adView is not null-checked here.
						this.adView.setVisibility(this.visibility);
						bAdPlayed = MainViewController.this.mainActivity.playSplashAd(this.uid, this.adView, this.mAd, this) != null;
						break;
					default:
						break;
					}
				} else {
				this.setDefaultImageToAdView();
			}
			
			// As in AdsXRotator, the rotator polls again after 1000 ms until an ad is played.
			if(bAdPlayed == false) {
				MainViewController.this.mainActivity.mHandler.postDelayed(AdImageRotator.this, 1000);
			}
		}
		
		
	}

	
	/**
	 * Rotates video ads in one VideoView. Clicks come through a click listener rather than a touch
	 * listener.
	 */
	public class AdVideoRotator extends AdsRotator
	{
		protected VideoView videoView;
		
		public AdVideoRotator(String _uid, String _station, String[] _adCategories, VideoView _videoView, boolean _doClick) {
			this.uid 			= _uid;
			this.doClick		= _doClick;
			this.station		= _station;
			this.adCategories 	= _adCategories;
			
			this.videoView = _videoView;
			if (this.videoView != null) {
				this.videoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// inform listeners
						for (AdsRotator.IAdsListener adListener : AdVideoRotator.this.getListeners() ) {
							if (adListener != null) {
								adListener.ad__clicked(AdVideoRotator.this.mAd);
								}
							}
						// do default action
						if (AdVideoRotator.this.doClick) {
							MainViewController.this.mainActivity.onAdClicked(AdVideoRotator.this.mAd);
							}
						}
					});
				}
		}
		
		/**
		 * Follows the same station-change rule as the other rotators, and also stops any video
		 * playing in the view before restarting.
		 */
		@Override
		public void reInit(String _station) {
			if (this.station == null || !this.station.equals(_station)) {
				Runnable callback = MainViewController.this.mainActivity.onCompletionCallbacks.get(this.uid);
				if (callback != null) {
					MainViewController.this.mainActivity.mHandler.removeCallbacks(callback);
					}
                    
				if (!"".equals(_station)) {
					this.station = _station;
				}
				if (this.videoView != null) {
					this.videoView.stopPlayback();
				}
				if (this.mAd == null) {
					// adRunner running
					MainViewController.this.mainActivity.mHandler.removeCallbacks(this);
				} else {
					this.mAd = null;
				}
				this.run();
			}
		}
		
		/**
		 * Replaces the video view and attaches the same click behaviour as the constructor.
		 */
		public void setVideoView(VideoView _videoView) {
			this.videoView = _videoView;
			if(this.videoView != null) {
				this.videoView.setOnClickListener(new View.OnClickListener()
					{
					@Override
						public void onClick(View v)
							{
							// Inform listeners
							for (AdsRotator.IAdsListener adListener : AdVideoRotator.this.getListeners() ) {
								if (adListener != null) {
									adListener.ad__clicked(AdVideoRotator.this.mAd);
									}
								}
							// do default
							if (AdVideoRotator.this.doClick) {
								MainViewController.this.mainActivity.onAdClicked(AdVideoRotator.this.mAd);
								}
							}
					});
				}
		}

		public VideoView getVideoView() {
			return this.videoView;
		}

		/**
		 * Follows the same cancel, fetch and play sequence as the other rotators, but plays only
		 * video ads.
		 */
		@Override
		public synchronized void run() {
			// before running new ad, make sure to remove any previous callback on main
			Runnable callback = MainViewController.this.mainActivity.onCompletionCallbacks.get(this.uid);
			if (callback != null) {
				MainViewController.this.mainActivity.mHandler.removeCallbacks(callback);
				}
			// in any case remove self from main message queue.
			MainViewController.this.mainActivity.mHandler.removeCallbacks(this);
					
			// Try to fetch a playable ad
			this.mAd = MainViewController.this.mainActivity.adsManager.nextPlayableAd(station, this.adCategories);
			boolean bAdPlayed = false;
			
			if(this.mAd != null) {
				switch(this.mAd.type()) {
				// Image and audio ads leave bAdPlayed false, so the rotator skips them and polls
				// again after one second.
				case image:// NOT HANDLED!
					break;
				case video:
					//Call listeners
					for (AdsRotator.IAdsListener adListener : AdVideoRotator.this.getListeners() ) {
						if (adListener != null) {
							adListener.ad__changed(AdVideoRotator.this.mAd, this.videoView);
							}
						}
					// Play the ad
					bAdPlayed = MainViewController.this.mainActivity.playVideoAd(this.uid, this.mAd, false, false, AdVideoRotator.this) != null;
					break;
				case audio:// NOT HANDLED!
					break;
				}
			}
			
			// Retries after 1000 ms whenever no video ad started.
			if(bAdPlayed == false) {
				MainViewController.this.mainActivity.mHandler.postDelayed(AdVideoRotator.this, 1000);
				}
			}
	
		}
	
}
