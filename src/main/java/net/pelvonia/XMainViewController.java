/*
 * Drives the app's main screen: a bottom navigation bar switches between player, stations,
 * podcasts, contact, more and track-info views, and a slide-up popup area holds the share and
 * contact panels. Taps arrive in onClick, which either acts on playback directly or calls
 * doNavigation, which posts the switch to the activity handler and records it in curTabPosition.
 * Stacked views go through showView and popViewFromStack, while popups live in opened_popup and
 * view_popup_content; the share and contact paths deflate any open popup before opening a new one.
 * Choosing a station re-themes everything, restarts the banner rotation, reloads podcasts and may
 * start playback.
 */
package net.pelvonia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.ads.Ad;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveDrawableCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.app.sharing.SharedItem;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.contact.ContactViewController;
import sg.vallavio.views.controllers.coupon.CouponManager;
import sg.vallavio.views.controllers.coupon.CouponsViewController;
import sg.vallavio.views.controllers.more.MoreViewController;
import sg.vallavio.views.controllers.song.SongInfoViewController;
import sg.vallavio.views.controllers.title.TitleBar;

import views.adswizz.AdswizzViewController;
import views.podcast.XPodcastsViewController;
import views.podcast.XPodcastsViewSection;
import views.sharing.SocialSharingViewController;
import views.station.StationsViewController;

public class XMainViewController extends MainViewController
{
	/**
	 * Tab indices passed to doNavigation and stored in curTabPosition; kNumTabs counts the six
	 * indices 0 to 5.
	 */
	public static final int 
		kTab__player = 0,
		kTab__stations = 1,
		kTab__podcast = 2,
		kTab__contact = 3,
		kTab__more = 4,
		kTab__info = 5, 
		kNumTabs = 6;

	private CouponManager couponMgr;
	/**
	 * Last share panel built by onClick, kept so getShareViewController can return it; null until
	 * the share button is first tapped.
	 */
	private SocialSharingViewController share_view;

	public RadioactiveViewController view_stationSelector;
	public XPodcastsViewController view_podcasts;
	public CouponsViewController    view_coupon;
	public Ad   promo_ad;
	/**
	 * Banner rotator, created on the first onAppConfigUpdated call; station selection
	 * re-initialises it rather than replacing it.
	 */
	public AdsXRotator rotateAd;

	protected     String    favoritesUrl = null;
	private       int       curTabPosition = kTab__player;   // This is current view in <app__content>, a subset of kTab__xxxx
	/**
	 * True until onAppConfigUpdated has run once, so the banner rotator is created only on the
	 * first config load.
	 */
	private       boolean   bIsInitialLaunch = true;

// HANDLE TOP LEVEL SUBVIEWS
	private  AdswizzViewController adswizzViewController = null;

	/**
	 * Field initialisers run after super(...) returns and before the constructor body, so these
	 * two lookups happen before the buttons below are resolved.
	 */
	public   final ViewGroup 	view_popup_content = (ViewGroup)findViewById(R.id.player__view_popup);
	public   final View    		view_nav = findViewById(R.id.navigation_layout);	// Top level (player, stations, podcasts, etc)
	public   final ImageButton	btn_player, btn_stations, btn_podcast, btn_connect, btn_more;
	public   final ImageButton  btn_share;
	public   final TextView lbl_title_metaTrackTitle, lbl_title_metaArtistName;
	public   final ImageView img_info, img_tunedTo, img_banner;
	public   final Animation slideUp,   // Animation for showing/animating popups
							 slideDown, // Animation for hiding/animating popups
							 viewFade; 
	
	public   final VideoView promo_video;

	public XMainViewController(
			RadioactiveActivity activity, 
			View        _controllerView, 
			IRadioactiveViewListener     _listener ) 
	{
		super(activity, _controllerView, _listener);

		adswizzViewController = new AdswizzViewController(mainActivity, findViewById(R.id.adswizz__window), this);
		
		btn_player   = (ImageButton)findViewById(R.id.nav__btn_player);
		btn_stations = (ImageButton)findViewById(R.id.nav__btn_stations);
		btn_podcast  = (ImageButton)findViewById(R.id.nav__btn_podcast);
		btn_connect  = (ImageButton)findViewById(R.id.nav__btn_contact);
		btn_more     = (ImageButton)findViewById(R.id.nav__btn_more);
		lbl_title_metaTrackTitle = (TextView)findViewById(R.id.lbl_title_metaTrackTitle);
		lbl_title_metaArtistName = (TextView)findViewById(R.id.lbl_title_metaArtistName);
		btn_share = (ImageButton)findViewById(R.id.player__btn_share);
		img_albumCover = (ImageView)findViewById(R.id.player__img_albumCover);
		img_info       = (ImageView)findViewById(R.id.player__img_albumInfo); img_info.setVisibility(View.GONE);
		img_tunedTo    = (ImageView)findViewById(R.id.player__img_tunedTo);
		img_banner     = (ImageView)findViewById(R.id.player__ad); img_banner.setVisibility(View.VISIBLE);
		
		promo_video    = (VideoView)findViewById(R.id.player__video); promo_video.setVisibility(View.GONE);
		
		// Create the animations
		slideUp   = AnimationUtils.loadAnimation(this.view_main.getContext(), R.anim.slidein);
		slideDown = AnimationUtils.loadAnimation(this.view_main.getContext(), R.anim.slideout);
		viewFade  = AnimationUtils.loadAnimation(this.view_main.getContext(), R.anim.viewfade);
		
		// All clicks on these views come back to onClick, which tells them apart by reference.
		setOnClickListener(btn_playstop, img_albumCover, btn_share, 
						   btn_player, btn_stations, btn_podcast, btn_connect, btn_more);
		
		// Registered last, after every view field above is set, so service callbacks such as
		// RadioactiveService__onSongUpdate can use btn_share and img_info.
		mainActivity.service.registerListener(this);
	}
	
	/**
	 * Re-applies the current theme to child controllers and to this screen; the theme must already
	 * be set in themesManager, as Stations__onStationSelected does before calling this.
	 */
	public void applyTheme()
	{
		super.applyTheme();
		
		adswizzViewController.applyTheme();
		if (view_stationSelector != null) view_stationSelector.applyTheme();
		if (opened_popup != null) opened_popup.applyTheme();
		
		mainActivity.themesManager.themeTextLabel(lbl_title_metaTrackTitle, "player_title_metaTrackTitle");
		mainActivity.themesManager.themeTextLabel(lbl_title_metaArtistName, "player_title_metaArtistName");
		mainActivity.themesManager.themeTextLabel(lbl_metaArtistName,       "player_metaArtistName");
		mainActivity.themesManager.themeTextLabel(lbl_metaTrackTitle, 		"player_metaTrackTitle");
		
		findViewById(R.id.app__content).setBackgroundDrawable(mainActivity.themesManager.getImageDrawable("bg_content"));
		img_info.setImageDrawable(mainActivity.themesManager.getImageDrawable("player__album_info"));
		((ImageView)findViewById(R.id.nav__img_divider1)).setImageDrawable(mainActivity.themesManager.getImageDrawable("nav__divider"));
		((ImageView)findViewById(R.id.nav__img_divider2)).setImageDrawable(mainActivity.themesManager.getImageDrawable("nav__divider"));
		((ImageView)findViewById(R.id.nav__img_divider3)).setImageDrawable(mainActivity.themesManager.getImageDrawable("nav__divider"));
		((ImageView)findViewById(R.id.nav__img_divider4)).setImageDrawable(mainActivity.themesManager.getImageDrawable("nav__divider"));
		
		// The play/stop icon follows the shared playback flag, so re-theming during playback keeps
		// showing the stop icon.
		btn_playstop.setImageDrawable(mainActivity.themesManager.getButtonDrawable(RadioactiveAudioStatus.shared.bPlaybackStarted 
									  ? "player__btn_stop" : "player__btn_play"));
		btn_share.setImageDrawable(mainActivity.themesManager.getButtonDrawable("player__btn_sharethis"));
		btn_player.setImageDrawable(mainActivity.themesManager.getButtonDrawable("nav__btn_player"));
		btn_stations.setImageDrawable(mainActivity.themesManager.getButtonDrawable("nav__btn_stations"));
		btn_podcast.setImageDrawable(mainActivity.themesManager.getButtonDrawable("nav__btn_podcast"));
		btn_connect.setImageDrawable(mainActivity.themesManager.getButtonDrawable("nav__btn_connect"));
		btn_more.setImageDrawable(mainActivity.themesManager.getButtonDrawable("nav__btn_more"));
		img_tunedTo.setImageDrawable(mainActivity.themesManager.getImageDrawable("station__tunedto"));
	}
		
	/**
	 * Only a station ID found in prefs.stationsById triggers the switch; a null or unknown ID
	 * stops after the superclass handling.
	 */
	public void Stations__onStationSelected(String stationId)
	{
		super.Stations__onStationSelected(stationId);
		if (stationId != null)
		{
			RadioactivePrefs prefs = RadioactivePrefs.shared();
			Station  newStation = prefs.stationsById.get(stationId);

			if (newStation != null) 
			{
				this.mainActivity.enableAdswizzWithParameters(newStation);

				// The theme must be set before the banner default image is fetched and before
				// applyTheme below, otherwise both would use the previous station's images.
				this.mainActivity.themesManager.setCurrentThemesWithJSON(newStation.theme);
				
				img_banner.setImageDrawable(mainActivity.themesManager.getImageDrawable("ads__img_default"));
				rotateAd.reInit(stationId);
				rotateAd.setDefaultImage(mainActivity.themesManager.getImageDrawable("ads__img_default"));
				
				applyTheme();
				initPodcasts(newStation);
				
				// If something is already playing, the new station is themed and its podcasts
				// loaded, but playback is not restarted here.
				if (!prefs.bIsMediaPlaying) doStartPlaybackWithStation(newStation);
				// If the player tab is already current, doNavigation does nothing.
				doNavigation(kTab__player);
			
			}
		}
	}
	
	/**
	 * Disables the play/stop button until playback is launched, and plays a pending audio ad for
	 * the station before the stream when the ads manager returns one; fLaunchPlayback is either
	 * handed to playAudioAd as its follow-up or run at once.
	 */
	public void doStartPlaybackWithStation(final Station station)
	{
		btn_playstop.setEnabled(false); btn_playstop.setClickable(false);
		
		final Runnable fLaunchPlayback = new Runnable() {
		    public void run() {
		    	btn_playstop.setClickable(true);
		        mainActivity.service.doStartPlaybackWithStation(station);
		    }
		}; 
		// The ad is looked up by station ID with type "audio"; null means no ad is due, so the
		// stream starts immediately.
		Ad audioAd = mainActivity.adsManager.nextPlayableAd(station.id, "audio");
		if (audioAd != null)	// Play the ADSWIZZ <audio> first:
			mainActivity.playAudioAd("audio", audioAd, fLaunchPlayback);
		else
			fLaunchPlayback.run();
	}

	public void RadioactiveService__onStartPlayback(Station musicStation)
	{
		super.RadioactiveService__onStartPlayback(musicStation);
	}

	public void RadioactiveService__onStationChanged(Station musicStation)
	{
		super.RadioactiveService__onStationChanged(musicStation);
	}
	
	public void RadioactiveService__onStopPlayback()
	{
		super.RadioactiveService__onStopPlayback();
	}

	/**
	 * Dispatches by identity against the stored view fields; views that match none of them are
	 * ignored.
	 */
	public void onClick(View v)
	{
		if (v == btn_playstop)
		{
			// Tapping while playing stops; otherwise a start is first checked against audio
			// already playing on the device.
			if (RadioactiveAudioStatus.shared.bPlaybackStarted)
				mainActivity.service.doStopPlayback();
			else if (RadioactiveActivity.mAudioManager != null && RadioactiveActivity.mAudioManager.isMusicActive())
			{
				// The dialog starts playback only on "Yes"; "No" just shows a toast.
				DialogInterface.OnClickListener dialogClickListener = 
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int btn) {
						switch (btn) {
						case DialogInterface.BUTTON_POSITIVE:
							doStartPlayback();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						        showToast("Playback cancelled.");
							break;
						}
					}
				};
				new AlertDialog.Builder(mainActivity)
					.setMessage("Another music stream is already playing. Do you wish to continue?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
			}
			else	// Start our new sound playback:
				doStartPlayback();
		}
		else if (v == this.btn_share)
		{
			// Clicked the SHARE button: take user to SHAREWINDOW 
			//   # Compose the shared item: Station and/or current running song:
			Station station  = RadioactiveAudioStatus.shared.currentStation;
			Song meta = RadioactiveAudioStatus.shared.currentMeta;
			TitleBar title = new TitleBar("",
									      "maintitle_share", // title
									      "title__btn_close", 
									      "title__btn_refresh",
									      TitleBar.DISPLAY_IMAGE_FROM_RES,
									      TitleBar.BUTTON_FUNC_CLOSE);
			// Instantiate the right view controller with share panel:
			share_view = new SocialSharingViewController(mainActivity, 
						LayoutInflater.from(mainActivity).inflate(R.layout.share, null), this, title,
						new SharedItem(station, meta), false);
			share_view.set_sharedItem(station, meta);

			// The popup already showing is deflated and dropped before the share panel takes its
			// place.
			if (this.opened_popup != null) {
				this.opened_popup.deflate();
				this.opened_popup = null;
			}
			this.opened_popup = share_view;
			this.opened_popup.setBackgroundDrawable(mainActivity.themesManager.getImageDrawable("share__bg"));
			
			if (this.opened_popup != null)
			{	// share window pops over stackable: 
				showPlayerPopup(this.opened_popup);
			}
		}
		else if (v == img_albumCover)
			doNavigation(kTab__info);	// track info
		else if (v == btn_player)
			doNavigation(kTab__player);
		else if (v == btn_stations)
			doNavigation(kTab__stations);
		else if (v == btn_podcast)
			doNavigation(kTab__podcast);
		else if (v == btn_connect)
			doNavigation(kTab__contact);
		else if (v == btn_more)
			doNavigation(kTab__more);
	}


	/**
	 * Builds the station list in the fixed order gen1, gen2, jak, skipping IDs absent from the
	 * prefs map; e.g. if only gen1 and jak are loaded the list is [gen1, jak]. Stations under any
	 * other ID never appear.
	 */
	private List<Station> getStationItems()
	{
		List<Station> stationItems = new ArrayList<Station>();
		
		String[] customStationOrder = {"gen1", "gen2", "jak"};
		
		// Add stations to our list based on a custom order
		for (String station_id : customStationOrder) {
			Station musicStation = RadioactivePrefs.shared().stationsById.get(station_id);
			if (musicStation != null) {
				stationItems.add(musicStation);
			}
		}
		return stationItems;
	}

	/**
	 * Tapping the tab already shown is ignored; e.g. from the player (0), tapping stations (1)
	 * posts the switch, and tapping stations again does nothing because curTabPosition is already
	 * 1. The switch itself runs later on the activity handler, not inside the click.
	 */
	private void doNavigation(final int position)
	{
		if (this.curTabPosition != position) 
		{
			final Runnable r = new Runnable() {
			    public void run() {
			    	// Every switch starts from a cleared stack and a cleared drawable cache, so
			    	// tab views do not pile up.
			    	view_stackable.clearStack();
			    	RadioactiveDrawableCacheManager.clearCache();
			    	// Set before the view is shown; showInfo, popViewFromStack and hidePlayerPopup
			    	// may set it back to kTab__player.
			    	curTabPosition = position;
		    		switch (position)
		    		{
		    		case kTab__player: 
		    	    	// popViewFromStack shows view_main again once the stack is empty, and
		    	    	// hidePlayerPopup closes any popup as well.
		    	    	popViewFromStack();
		    	    	hidePlayerPopup();
		    			break;
		    		case kTab__stations: 
		    			showStations();
		    			break;
					case kTab__podcast:
						// view_podcasts is only created in initPodcasts, so before a station has
						// been selected the tab falls back to the player, as the player tab does.
						if (view_podcasts == null) { popViewFromStack(); break; }
						view_podcasts.applyTheme();
						showView(view_podcasts, MainViewController.ShowType.STACK_NEW);
						break;
	    			case kTab__contact:
	    				showContact();
	                    break;
	    			case kTab__more: 
		                showMore();
	    				break;
					case kTab__info: 
						showInfo(); 
						break;
		    		}
			    }
			}; 
			mainActivity.mHandler.post(r);
		}
	}
	
	/**
	 * The station selector is built once with bDeflateOnClose false, so later visits reuse it; its
	 * station list is fixed at creation by getStationItems.
	 */
	private void showStations()
	{
		if (this.view_stationSelector == null) {
			TitleBar title = new TitleBar("",
										  "maintitle_station", // title
									  	  "title__btn_back", 
									  	  "title__btn_refresh",
									  	  TitleBar.DISPLAY_IMAGE_FROM_RES,
									  	  TitleBar.BUTTON_FUNC_CLOSE);
			view_stationSelector = new StationsViewController(mainActivity, 
						LayoutInflater.from(mainActivity).inflate(R.layout.stations, null), this, title, getStationItems());
			view_stationSelector.bDeflateOnClose = false;	// we want to keep this one, i.e. "don't delete"
		}
		showView(view_stationSelector, MainViewController.ShowType.STACK_NEW);
	}
	
	/**
	 * Contact opens as a popup, not a stacked view; it gets the last played station, or the
	 * default from prefs, and any open popup is deflated first.
	 */
	private void showContact() 
	{	// pull up the contact tab as a popup
		Station station = RadioactivePrefs.shared().getStationOrDefault(RadioactivePrefs.shared().getLastPlayedStationIdFromPrefs());
		
		TitleBar title = new TitleBar("", "maintitle_contact",
				"title__btn_close", "title__btn_refresh",
				TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_CLOSE);
		if (this.opened_popup != null) {
			this.opened_popup.deflate();
			this.opened_popup = null;
		}
		this.opened_popup = new ContactViewController(mainActivity, LayoutInflater
		.from(mainActivity).inflate(R.layout.contact, null), this, title,
				station);
		if (this.opened_popup != null) {
			// A stacked view is popped before the contact popup slides up.
			this.popViewFromStack();
			showPlayerPopup(this.opened_popup);
		}
	}
	
	/**
	 * Built fresh on each visit from XPrefs.shared().more; taps on its promotions button reach
	 * View__viewClicked, which calls showCoupons.
	 */
	private void showMore()
	{
		TitleBar title = new TitleBar("", "", "", "",
									  TitleBar.DISPLAY_IMAGE_FROM_RES, 
									  TitleBar.BUTTON_FUNC_CLOSE);
		RadioactiveViewController view_more = new MoreViewController(mainActivity, 
				LayoutInflater.from(mainActivity).inflate(R.layout.more, null), this, title, null, XPrefs.shared().more);

		view_more.initCustomViewWithImage(R.id.more__btn_promotions, mainActivity.themesManager.getButtonDrawable("more__btn_promos"), true);
		
		showView(view_more, MainViewController.ShowType.STACK_NEW);	
	}
	
	/**
	 * Coupons open only when couponMgr exists and checkAvailable(1) holds; otherwise a toast says
	 * there are none.
	 */
	protected void showCoupons() 
	{
		if (this.couponMgr != null && this.couponMgr.checkAvailable(1)) 
		{
			// The nav bar is hidden while coupons show; popViewFromStack makes it visible again
			// when it pops a CouponsViewController.
			view_nav.setVisibility(View.GONE);
			CouponsViewController couponsViewController = new CouponsViewController(mainActivity,
					LayoutInflater.from(mainActivity).inflate(R.layout.coupons, null), 
					this, null, this.couponMgr, 1);
			// STACK_ADD puts coupons on top of the current stack instead of starting a new one.
			showView(couponsViewController, MainViewController.ShowType.STACK_ADD);
		}
		else
		        showToast("There are no promotions yet. Please check back again later!");
	}
	
	/**
	 * Finds the entry under appConfig "stations" whose "id" matches the station, turns each of its
	 * "podcasts" entries into a section, and stops at the first match. A JSONException, e.g. a
	 * missing "stations" or "podcasts" key, ends the scan but keeps sections already collected, so
	 * the view may get a partial or empty list. The view is created once and updated on every
	 * later call.
	 */
	private void initPodcasts(Station station) {
		List<XPodcastsViewSection> podcasts = new ArrayList<XPodcastsViewSection>();
		try {
			JSONObject stationsArr = RadioactivePrefs.shared().appConfig.getJSONObject("stations");
			JSONArray stationNames = stationsArr.names();
			int numOfStations = stationsArr.length();
			for(int i = 0; i < numOfStations; i++)
			{
				JSONObject stationObj = stationsArr.getJSONObject(stationNames.getString(i));
				// Loop through the stations in the config files and grab station.podcasts
				if(stationObj.getString("id").equals(station.id))
				{
					JSONArray podcastsIdArr = stationObj.getJSONArray("podcasts");
					int numOfPodcasts = podcastsIdArr.length();
					for(int j=0; j < numOfPodcasts; j++)
					{
						// Get the podcast feed entry
						JSONObject podcastFeedObj = podcastsIdArr.getJSONObject(j);
						if(podcastFeedObj != null)
						{
							// Entries for which LoadFromJSON returns null are skipped.
							XPodcastsViewSection item = XPodcastsViewSection.LoadFromJSON(podcastFeedObj);
							if(item != null)
								podcasts.add(item);
						} 			
					}
					break;
				}			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		// Download the podcast images
		XPodcastsViewController.downloadImages(podcasts, mainActivity.service);

		if (this.view_podcasts == null) {
			this.view_podcasts = new XPodcastsViewController(mainActivity, 
					LayoutInflater.from(mainActivity).inflate(R.layout.podcasts, null), this, 
					null, podcasts);
			this.view_podcasts.bDeflateOnClose = false;	// we want to keep this one, i.e. "don't delete"
		}
		this.view_podcasts.update(podcasts);
	}
	


	// This is our POPUP VIEW that slides up over the entire app (share, contact).
	public void showPlayerPopup(RadioactiveViewController view)
	{
		this.view_popup_content.removeAllViews();
		this.view_popup_content.setVisibility(View.GONE);
		this.view_popup_content.addView(view.controllerView);
		this.view_popup_content.setVisibility(View.VISIBLE);
		this.view_popup_content.startAnimation(this.slideUp);
	}

	/**
	 * Closing a popup counts as returning to the player tab, so curTabPosition is reset and a
	 * later player tap is not ignored.
	 */
	public void hidePlayerPopup()
	{
		this.view_popup_content.startAnimation(this.slideDown);
		this.view_popup_content.removeAllViews();
		this.view_popup_content.setVisibility(View.GONE);
		this.opened_popup = null;
		this.curTabPosition = kTab__player;
	}
	
	/**
	 * Pops one stacked controller; when the stack is then empty, the main player view is shown
	 * again and the tab resets to kTab__player.
	 */
	public void popViewFromStack()
	{
		RadioactiveViewController child = view_stackable.popController();
		if (child instanceof CouponsViewController)
			view_nav.setVisibility(View.VISIBLE);
		if (view_stackable.stack.isEmpty()) {
			view_stackable.setVisibility(View.GONE);
			view_main.setVisibility(View.VISIBLE);
			this.curTabPosition = kTab__player;	// 1st view!
		}
	}


	/**
	 * Returns true when the back press was consumed, either by closing a popup or by the
	 * superclass; false leaves it to the caller.
	 */
	public boolean onBackButtonPressed() 
	{
		boolean bRetval = true;
		
		if (this.opened_popup != null) 
		{
			this.hidePlayerPopup();
		}
		else if (!super.onBackButtonPressed())
		{
			bRetval = false;
		}
		return bRetval;
	}
	
	/**
	 * Opens track details only when current metadata has a non-empty songId; the station shown is
	 * the last played one or the default.
	 */
	private void showInfo()
	{
		Song meta = RadioactiveAudioStatus.shared.currentMeta;
		
		if (meta != null && !StringUtils.IsNullOrEmpty(meta.songId)) 
		{
			Station station = RadioactivePrefs.shared().getStationOrDefault(RadioactivePrefs.shared().getLastPlayedStationIdFromPrefs());
			this.view_main.startAnimation(this.viewFade);
			
			// Instantiate the song info view controller:
			TitleBar title = new TitleBar("",
										  "info__hdr_songdetails", // title
										  "title__btn_back", 
										  "title__btn_refresh",
										  TitleBar.DISPLAY_IMAGE_FROM_RES, 
										  TitleBar.BUTTON_FUNC_CLOSE);
			SongInfoViewController infoViewController = new SongInfoViewController(mainActivity, 
					LayoutInflater.from(mainActivity).inflate(R.layout.info, null), this, title, station, meta);
			
			// The info view's title labels are themed with their own keys, separate from the
			// player's title labels.
			mainActivity.themesManager.themeTextLabel((TextView)infoViewController.controllerView.findViewById(R.id.info__lbl_title_metaTrackTitle), 
					"info_title_metaTrackTitle");
			mainActivity.themesManager.themeTextLabel((TextView)infoViewController.controllerView.findViewById(R.id.info__lbl_title_metaArtistName),      
					"info_title_metaArtistName");
			
			showView(infoViewController, MainViewController.ShowType.STACK_NEW);
		}
		else
			this.curTabPosition = kTab__player;	// nothing opened: a later tap with a song must not be ignored
	}

    /**
     * On the first config load, the banner rotator is created and started for the default station
     * from prefs, or the app's default ID when that station has none; later loads keep it.
     * couponMgr is adopted from prefs once and synced with the prefs copy on every later load.
     */
    public void onAppConfigUpdated()
    {
    	super.onAppConfigUpdated();
        RadioactivePrefs prefs = RadioactivePrefs.shared();

		if (bIsInitialLaunch)
		{
			String stationId = RadioactivePrefs.shared().getStationOrDefault(null).id;
			if (stationId == null) stationId = RadioactiveApp.shared.getDefaultStationId();

			// Set up the banner ad rotation for the selected station
			rotateAd = new AdsXRotator("banners", stationId, new String[] {"banners"},
						img_banner, promo_video, true);
			rotateAd.run();
			bIsInitialLaunch = false;
		}

		if (this.couponMgr == null)
			this.couponMgr = prefs.couponMgr;
		else
			this.couponMgr.syncCouponManager(prefs.couponMgr);
    }
    	
	/**
	 * A tap on the promotions button opens coupons after the superclass has handled the click.
	 */
	public void View__viewClicked(RadioactiveViewController controller, View v) 
	{
		super.View__viewClicked(controller, v);
		if (v.getId() == R.id.more__btn_promotions) 
			showCoupons();
	}
	
	/**
	 * A closing child is either the popup, which is hidden, or a stacked view, which is popped.
	 */
	public void View__closeChild(RadioactiveViewController child)
	{
		if (child == this.opened_popup) {
			hidePlayerPopup();
		} else {
			this.popViewFromStack();
		}
	}

	/**
	 * The share button is enabled, and the info badge shown, only when hasNewMeta holds, which
	 * needs a non-null song with a non-empty songId.
	 */
	public void RadioactiveService__onSongUpdate(Song newMeta) 
	{
		super.RadioactiveService__onSongUpdate(newMeta);
		boolean hasNewMeta = newMeta != null 
    				&& !StringUtils.IsNullOrEmpty(newMeta.songId) 
    				&& !newMeta.songId.equals((RadioactiveAudioStatus.shared.currentStation != null) 
    						? "" : RadioactiveAudioStatus.shared.currentMeta);
		this.btn_share.setEnabled(hasNewMeta);
		// hide info button if no meta available
		if(hasNewMeta)
			img_info.setVisibility(View.VISIBLE);
		else
			img_info.setVisibility(View.GONE);
	}

	/**
	 * Returns the last share panel built by onClick, or null if none has been built.
	 */
	public SocialSharingViewController getShareViewController() { return share_view; }
}
