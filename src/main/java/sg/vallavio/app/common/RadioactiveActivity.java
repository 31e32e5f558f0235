/*
 * Base activity wiring the app together. onCreate builds prefs, themes, the service binding, the
 * AdsManager, the sharer and the ad views, then arms a quit timer and asks the prefs to load the
 * config. onAppConfigLoaded refreshes the ads, downloads their media, notifies the main view and
 * disarms the timer. The ad players share onCompletionCallbacks, keyed by slot uid, so a new ad in
 * a slot cancels the completion still pending from the previous one; audio ads live in
 * audioPlayers per uid, while podcasts use a single special player. Player end callbacks are
 * posted on mHandler, and onDestroy releases all of this state.
 */
package sg.vallavio.app.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import sg.vallavio.ads.Ad;
import sg.vallavio.ads.AdsManager;
import sg.vallavio.adswizz.Adswizz;
import sg.vallavio.app.sharing.RadioactiveContentSharer;
import sg.vallavio.audio.Station;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.IntentSupport;
import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.MainViewController;

/**
 * Base activity: owns the service connection, themes, ads and prefs, loads the app config, and
 * plays ads and podcast files on behalf of the view controllers.
 */
public abstract class RadioactiveActivity extends Activity
		implements IRadioactiveViewListener, RadioactiveServiceConnection.Listener {

	/** Start-up gives up when no config has loaded after this long. */
	private static final long QUIT_IF_NO_CONFIG_AFTER_MS = 60000;
	/** Display time of an image ad that states no duration. */
	private static final long DEFAULT_IMAGE_AD_DURATION_MS = 10000;

	/**
	 * Static and reassigned in every onCreate, so it holds the AudioManager fetched by the most
	 * recent activity.
	 */
	public static AudioManager mAudioManager = null;

	/**
	 * Bound to the main looper; the quit timer, scheduled completions and player end callbacks are
	 * all posted here and so run on the main thread.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper());
	public MainViewController view_main = null;
	public RadioactiveServiceConnection service = null;
	public ThemesManager themesManager = null;
	public AdsManager adsManager = null;
	public RadioactiveContentSharer contentSharer = null;
	/** Per ad-slot uid, the completion callback the last play*Ad call scheduled. */
	public final Map<String, Runnable> onCompletionCallbacks = new HashMap<String, Runnable>();

	protected VideoView videoView = null;
	protected View videoViewContainer = null;
	protected ImageView splashAdView = null;
	protected RadioactiveViewController view_appMessage = null;
	protected boolean bQuit = false;
	/** Name of the last critical error the service reported, null if none. */
	protected String criticalError = null;

	/**
	 * numConfigDownloads is raised by onAppConfigLoaded, so one successful load disarms this check
	 * even without removeCallbacks; bQuit keeps it from quitting a second time.
	 */
	protected final Runnable fQuitIfTooLong = new Runnable() {
		@Override
		public void run() {
			if (RadioactivePrefs.shared().numConfigDownloads == 0 && !bQuit) {
				Log.w(RadioactiveApp.LOG_TAG, "No app config after " + QUIT_IF_NO_CONFIG_AFTER_MS + " ms, quitting");
				quit();
			}
		}
	};

	/**
	 * One audio-ad player per slot uid; stopAudioFile and the end callback in playAudioAd remove
	 * entries from it.
	 */
	private final Map<String, MediaPlayer> audioPlayers = new HashMap<String, MediaPlayer>();
	/**
	 * The podcast player and its callback are always set and cleared together.
	 */
	private MediaPlayer specialAudioPlayer = null;
	private Runnable specialAudioOnCompletion = null;

	/** Sets up the activity around its layout; the flag and the last argument are unused (the app passes false and null). */
	protected void onCreate(Bundle savedInstanceState, int layoutResId, boolean bFlag, Object options) {
		// Activity's own onCreate: subclasses override onCreate(Bundle) and call this form.
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The prefs must exist before the quit timer or the config load can call
		// RadioactivePrefs.shared().
		RadioactivePrefs prefs = initPrefs();

		themesManager = new ThemesManager(this);

		service = new RadioactiveServiceConnection(this);
		// Registered before bind; onDestroy undoes the two in reverse order.
		service.registerListener(this);
		service.bind();

		// AdsManager.load reads RadioactivePrefs.shared(), so the prefs come first.
		adsManager = AdsManager.load();
		contentSharer = new RadioactiveContentSharer(this);

		RadioactiveApp app = RadioactiveApp.shared;
		// Views are looked up by name through RadioactiveApp. videoViewContainer and splashAdView
		// may come back null, and the ad methods check videoViewContainer before using it.
		videoView = (VideoView) findViewById(app.getViewIdForName("app__video"));
		videoViewContainer = findViewById(app.getViewIdForName("app__video_container"));
		splashAdView = (ImageView) findViewById(app.getViewIdForName("app__img_splash"));

		// Armed before the load starts, so a load that never calls back still ends start-up after
		// the timeout.
		mHandler.postDelayed(fQuitIfTooLong, QUIT_IF_NO_CONFIG_AFTER_MS);

		prefs.loadAppConfig(new Runnable() {
			@Override
			public void run() {
				// The load may finish after the activity has started to close, and this check
				// keeps it from touching that activity's views.
				if (!isFinishing() && !isDestroyed()) onAppConfigLoaded();
			}
		});
	}

	/** Creates view_main; the subclass calls it after onCreate. */
	protected abstract RadioactiveViewController initViewMain();

	/** Creates the app's prefs, which register themselves as RadioactivePrefs.shared(). */
	protected abstract RadioactivePrefs initPrefs();

	protected void setViewController(MainViewController controller) {
		view_main = controller;
		if (controller != null) controller.applyTheme();
	}

	protected void showMainView() {
		if (view_main != null) view_main.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the main thread after each successful config load.
	 * @return true (the config is there)
	 */
	protected boolean onAppConfigLoaded() {
		RadioactivePrefs prefs = RadioactivePrefs.shared();
		// The ads are updated before the download, so allURLs already covers ads the new config
		// added.
		adsManager.updateFromConfig(prefs.appConfigDocument);
		downloadAdFiles();

		prefs.numConfigDownloads++;
		if (view_main != null) view_main.onAppConfigUpdated();
		mHandler.removeCallbacks(fQuitIfTooLong);
		showMainView();
		return true;
	}

	/** Fetches the ad media not cached yet; rotators pick the files up on their next turn. */
	private void downloadAdFiles() {
		// The URLs are copied into an array here on the main thread; the download thread only
		// reads that array.
		final String[] urls = adsManager.allURLs(true).toArray(new String[0]);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The files are fetched one after another on a single named thread, keeping
				// network work off the main thread.
				for (String url : urls) RadioactiveCacheManager.DownloadFile(url, true);
			}
		}, "ad-files").start();
	}

	public void quit() {
		// Set first, so a quit timer already due sees bQuit and does not call quit again.
		bQuit = true;
		service.doStopPlayback();
		service.doQuit();
		finish();
	}

	/** The Twitter sign-in comes back to this activity through the app's callback URL. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Only an intent whose data starts with the Twitter callback URL, arriving while a Twitter
		// session exists, is forwarded.
		if (uri != null && contentSharer.twitterAPI != null && uri.toString().startsWith(RadioactiveApp.shared.getTwitterCallbackUrl()))
			contentSharer.twitterAPI.onOAuthUpdated(uri);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(fQuitIfTooLong);
		// Pending completions are removed so none runs after destruction. The podcast callback
		// below is dropped without running, unlike in stopSpecialAudioPlayback.
		for (Runnable r : onCompletionCallbacks.values()) mHandler.removeCallbacks(r);
		onCompletionCallbacks.clear();
		for (MediaPlayer mp : audioPlayers.values()) mp.release();
		audioPlayers.clear();
		if (specialAudioPlayer != null) {
			specialAudioPlayer.release();
			specialAudioPlayer = null;
			specialAudioOnCompletion = null;
		}
		RadioactivePrefs.shared().dismissSendingDataDialog();
		service.unregisterListener(this);
		service.unbind();
		super.onDestroy();
	}

	// ================================================================================
	// AdsWizz
	// ================================================================================

	/** The "adswizz" settings of the station in the app config, null when there are none or no config yet. */
	public Adswizz getAdswizzInfoFromPrefs(String stationId) {
		JSONObject config = RadioactivePrefs.shared().appConfig;
		if (config == null) return null;
		// The lookup path is config.stations.<stationId>.adswizz; a missing station or adswizz
		// object gives null.
		JSONObject station = config.optJSONObject("stations").optJSONObject(stationId);
		JSONObject adswizz = station != null ? station.optJSONObject("adswizz") : null;
		return adswizz != null ? new Adswizz(adswizz) : null;
	}

	/** Turns on in-stream AdsWizz parsing when the station's settings enable it. */
	public void enableAdswizzWithParameters(Station station) {
		Adswizz info = getAdswizzInfoFromPrefs(station.id);
		// Both a station without settings and settings with parsing off leave the service
		// untouched.
		if (info != null && info.parsing) {
			service.enableAdsWizzParsing(info.baseUrl,
										 info.prerollZoneIdForImage, info.midrollZoneIdForImage,
										 info.prerollZoneIdForText, info.midrollZoneIdForText);
		}
	}

	// ================================================================================
	// Ads
	// ================================================================================

	/** Local path of a cached URL file, the path of a local file, or null when not available. */
	private static String localPathOf(ResourceFile file) {
		// A local (non-URL) path is returned without checking that the file exists; a URL counts
		// only once its cached copy exists.
		if (file == null || StringUtils.IsNullOrEmpty(file.filePath)) return null;
		if (!file.bFilePathIsUrl) return file.filePath;
		return RadioactiveCacheManager.IsFileExistFromUrl(file.filePath)
				? RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(file.filePath) : null;
	}

	/** Local copy when there is one, else the URL itself (streamed). */
	private static String playableSourceOf(ResourceFile file) {
		String path = localPathOf(file);
		// Example: an uncached URL gives the URL for streaming, a cached one gives its local file,
		// a local path gives itself, and a null file gives null.
		return path != null ? path : (file != null && file.bFilePathIsUrl ? file.filePath : null);
	}

	/** Makes onCompletion the slot's callback, cancelling the one it replaces. */
	private void registerCompletion(String uid, Runnable onCompletion) {
		// put returns the callback being replaced, which is cancelled so a slot never fires a
		// stale completion. Passing the same runnable again keeps it.
		Runnable previous = onCompletionCallbacks.put(uid, onCompletion);
		if (previous != null && previous != onCompletion) mHandler.removeCallbacks(previous);
	}

	private void scheduleCompletion(String uid, Runnable onCompletion, long delayMillis) {
		registerCompletion(uid, onCompletion);
		// Removing before posting means rescheduling the same runnable moves it instead of
		// queueing it twice.
		mHandler.removeCallbacks(onCompletion);
		mHandler.postDelayed(onCompletion, delayMillis);
	}

	public ImageView playSplashAd(String uid, ImageView view, Ad ad, Runnable onCompletion) {
		// This overload leaves the view hidden and sets no click listener.
		return playSplashAd(uid, view, ad, onCompletion, false);
	}

	/**
	 * Shows the cached ad image in view and schedules onCompletion after the ad's duration.
	 * @param bShowView make the view visible and bring it to the front (the start-up splash)
	 * @return the view, or null when the ad could not be shown
	 */
	public ImageView playSplashAd(String uid, ImageView view, final Ad ad, Runnable onCompletion, boolean bShowView) {
		if (view == null) return null;
		// Only a local copy is shown; nothing is downloaded here.
		Drawable image = RadioactiveCacheManager.GetFileDrawable(localPathOf(ad.file()), true);
		// On failure the ad is not counted and no completion is scheduled, so the caller has to
		// move on itself.
		if (image == null) return null;

		view.setImageDrawable(image);
		if (bShowView) {
			view.setVisibility(View.VISIBLE);
			view.bringToFront();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAdClicked(ad);
				}
			});
		}
		ad.onPlayed();
		long duration = ad.duration();
		// Example: a duration of 5000 completes after 5 s, while 0 or a negative value uses the 10
		// 000 ms default.
		scheduleCompletion(uid, onCompletion, duration > 0 ? duration : DEFAULT_IMAGE_AD_DURATION_MS);
		return view;
	}

	public VideoView playVideoAd(String uid, Ad ad, boolean bFullScreen, boolean bClickThrough, Runnable onCompletion) {
		return playVideoAd(uid, ad, bFullScreen, bClickThrough, onCompletion, false);
	}

	/**
	 * Plays the ad video in videoView, or when not full screen (the rotators' form) in the banner's
	 * player__video, hidden again when it ends; onCompletion is posted when it ends or fails.
	 * @param bFullScreen show videoViewContainer in front of everything
	 * @param bClickThrough a touch on the video opens the ad's click URL
	 * @param bHideWhenDone hide videoViewContainer and videoView when the video ends
	 * @return videoView, or null when the ad could not be started
	 */
	public VideoView playVideoAd(final String uid, final Ad ad, boolean bFullScreen, boolean bClickThrough,
								 final Runnable onCompletion, final boolean bHideWhenDone) {
		// Full screen uses the activity's videoView; otherwise "player__video" is looked up again
		// on every call.
		final VideoView video = bFullScreen ? videoView : (VideoView) findViewById(RadioactiveApp.shared.getViewIdForName("player__video"));
		String source = playableSourceOf(ad.file());
		if (source == null) return null;

		// finish detaches this ad's listeners so a later ad in the same view is not ended by them,
		// hides what was shown, and posts the completion with no delay rather than running it
		// inline.
		final Runnable finish = new Runnable() {
			@Override
			public void run() {
				video.setOnCompletionListener(null);
				video.setOnErrorListener(null);
				if (bClickThrough) video.setOnTouchListener(null);
				// A banner video is always hidden at the end; a full-screen one only when
				// bHideWhenDone is set.
				if (bHideWhenDone || !bFullScreen) video.setVisibility(View.GONE);
				if (bHideWhenDone && videoViewContainer != null) videoViewContainer.setVisibility(View.GONE);
				scheduleCompletion(uid, onCompletion, 0);
			}
		};
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish.run();
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w(RadioactiveApp.LOG_TAG, "Video ad failed (" + what + "," + extra + ")");
				finish.run();
				// Returning true marks the error as handled, so the player does not go on to its
				// own error handling.
				return true;
			}
		});
		if (bClickThrough) {
			video.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_DOWN is consumed, and only when the ad has a click URL; other
					// touches fall through to the view.
					return event.getAction() == MotionEvent.ACTION_DOWN && onAdClicked(ad);
				}
			});
		}

		if (bFullScreen && videoViewContainer != null) {
			videoViewContainer.setVisibility(View.VISIBLE);
			videoViewContainer.bringToFront();
		}
		video.setVisibility(View.VISIBLE);
		// A source with a scheme is treated as a URI; a bare local path uses setVideoPath.
		if (source.contains("://"))
			video.setVideoURI(Uri.parse(source));
		else
			video.setVideoPath(source);
		video.start();
		if (bFullScreen) video.requestFocus();

		// Registered without a delay, because only finish posts the completion.
		registerCompletion(uid, onCompletion);
		// The play is counted once playback starts, even if it later fails.
		ad.onPlayed();
		return video;
	}

	/**
	 * Plays the ad sound; onCompletion is posted when it ends or fails.
	 * @return the player, or null when it could not be started
	 */
	public MediaPlayer playAudioAd(final String uid, Ad ad, final Runnable onCompletion) {
		String source = playableSourceOf(ad.file());
		if (source == null) return null;

		// Any earlier audio ad in the slot is released without its completion; registerCompletion
		// below also cancels a completion it had pending.
		stopAudioFile(uid);
		// The end callback is created before startPlayer returns, so the array lets it refer to
		// the player it belongs to.
		final MediaPlayer[] holder = new MediaPlayer[1];
		MediaPlayer mp = startPlayer(source, new Runnable() {
			@Override
			public void run() {
				// The entry is removed only if it still maps to this player, so a newer ad in the
				// same slot is left alone.
				if (audioPlayers.get(uid) == holder[0]) audioPlayers.remove(uid);
				holder[0].release();
				scheduleCompletion(uid, onCompletion, 0);
			}
		});
		// On failure nothing is registered and the ad is not counted.
		if (mp == null) return null;
		holder[0] = mp;
		audioPlayers.put(uid, mp);
		registerCompletion(uid, onCompletion);
		ad.onPlayed();
		return mp;
	}

	/** Stops the audio ad of that slot without running its completion. */
	public void stopAudioFile(String uid) {
		MediaPlayer mp = audioPlayers.remove(uid);
		if (mp != null) mp.release();
	}

	/**
	 * Plays an audio file (a podcast), stopping live playback first. onCompletion runs when the
	 * file ends, fails or is stopped by stopSpecialAudioPlayback.
	 * @return the player, or null when it could not be started
	 */
	public MediaPlayer playAudioFileFromUrl(String id, String url, Runnable onCompletion) {
		stopSpecialAudioPlayback();
		// The live stream is stopped only when the shared status says it has started.
		if (RadioactiveAudioStatus.shared.bPlaybackStarted)
			service.doStopPlayback();

		// A cached copy of the podcast is preferred over streaming it.
		String source = RadioactiveCacheManager.IsFileExistFromUrl(url)
				? RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url) : url;
		final MediaPlayer[] holder = new MediaPlayer[1];
		MediaPlayer mp = startPlayer(source, new Runnable() {
			@Override
			public void run() {
				// Only the player that is still current ends playback; a player that has been
				// replaced does nothing here.
				if (specialAudioPlayer == holder[0]) stopSpecialAudioPlayback();
			}
		});
		if (mp == null) return null;
		holder[0] = mp;
		specialAudioPlayer = mp;
		// The callback is stored only after a successful start, so a failed start returns null and
		// never calls onCompletion.
		specialAudioOnCompletion = onCompletion;
		return mp;
	}

	public void stopSpecialAudioPlayback() {
		// Both fields are cleared before the callback runs, so a callback that starts new playback
		// is not undone.
		MediaPlayer mp = specialAudioPlayer;
		Runnable onCompletion = specialAudioOnCompletion;
		specialAudioPlayer = null;
		specialAudioOnCompletion = null;
		if (mp != null) mp.release();
		if (onCompletion != null) onCompletion.run();
	}

	/**
	 * Prepares and starts a player for a local path or URL; onEnd is posted on mHandler when
	 * playback completes or fails.
	 */
	private MediaPlayer startPlayer(String source, final Runnable onEnd) {
		// prepareAsync returns at once and the player starts in onPrepared. If setDataSource or
		// prepareAsync throws, the player is released and null is returned.
		final MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(source);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer p) {
					p.start();
				}
			});
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer p) {
					// Posted to mHandler so onEnd runs on the main thread, where the player maps
					// are used.
					mHandler.post(onEnd);
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer p, int what, int extra) {
					Log.w(RadioactiveApp.LOG_TAG, "Audio playback failed (" + what + "," + extra + ")");
					mHandler.post(onEnd);
					// Returning true marks the error as handled, so the completion listener is not
					// also called and onEnd is posted only once.
					return true;
				}
			});
			mp.prepareAsync();
			return mp;
		} catch (Exception e) {
			Log.w(RadioactiveApp.LOG_TAG, "Cannot play " + source, e);
			mp.release();
			return null;
		}
	}

	/** Opens the ad's click-through URL. @return true when the ad has one */
	public boolean onAdClicked(Ad ad) {
		String url = ad.clickUrl();
		// Without a URL nothing is launched and false is returned, which tells the video touch
		// listener not to consume the touch.
		if (StringUtils.IsNullOrEmpty(url)) return false;
		IntentSupport.launchActivityFromUrl(url, this);
		return true;
	}

	public View createListFooterView() {
		// Inflated without a parent; the caller attaches it, for example as a list footer.
		return LayoutInflater.from(this).inflate(RadioactiveApp.shared.getLayoutIdForName("common_list_footer"), null, false);
	}

	// ================================================================================
	// IRadioactiveViewListener
	// ================================================================================

	@Override
	public void View__closeChild(RadioactiveViewController child) {
		// Hidden first, then deflated.
		child.setVisibility(View.GONE);
		child.deflate();
	}

	// ================================================================================
	// RadioactiveServiceConnection.Listener
	// ================================================================================

	@Override
	public void RadioactiveService__onCriticalError(String errorName) {
		// Only stored; a later error overwrites the earlier one.
		criticalError = errorName;
	}
}
