/*
 * Startup tests for the app under Robolectric against the stub backend. They cover the config
 * download and main view, a watchdog that finishes an activity still loading after about a minute,
 * saved splash and video ads on a second launch, both answers to the login prompt, the pre-roll
 * ad's play, click, error and no-media paths, and which station plays after a relaunch. Every test
 * launches through start or open, which record the harness in launched so tearDown can stop
 * playback and destroy each activity still alive. relaunch destroys the first activity, reuses its
 * service and can point the config at a port nothing listens on. Static state shared by tests is
 * reset around each one.
 */
package net.pelvonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import com.adswizz.phantom.AdRequestObjectInterface;
import com.adswizz.phantom.AdResponse;
import com.adswizz.phantom.Phantom;
import com.facebook.AccessToken;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.service.RadioactiveAudioStatus;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * Profile JSON whose id, 7, is read back from the stored preferences in the login test.
	 */
	private static final String PROFILE = "{\"id\":\"7\",\"name\":\"Ana\",\"gender\":\"female\",\"birthday\":\"04/02/1990\"}";
	/**
	 * String.format fills %s with a path such as /ads/splash1.png and leaves {{BASE}} as it is;
	 * the 3000 duration is the same span the splash test idles for.
	 */
	private static final String SPLASH = "{\"ads\":{\"splash\":[{\"id\":\"s1\",\"type\":\"image\",\"url\":\"{{BASE}}%s\",\"duration\":3000}]}}";
	private static final String VIDEO = "{\"ads\":{\"video\":[{\"id\":\"v1\",\"type\":\"video\",\"url\":\"{{BASE}}/media/v1.mp4\"}]}}";

	/**
	 * Every harness a test opens; tearDown stops the ones whose activity is still alive.
	 */
	private final List<AppHarness> launched = new ArrayList<AppHarness>();

	@Before
	public void setUp() throws Exception {
		AppHarness.startBackend();
		// Phantom and the current access token are static, so they are cleared before each test as
		// well as after it.
		Phantom.reset();
		AccessToken.setCurrentAccessToken(null);
	}

	@After
	public void tearDown() {
		// Clears the ads JSON that the ad tests set, so later tests start without saved ads.
		AppHarness.backend.setAdsJson(null);
		for (AppHarness h : launched) {
			// Activities already destroyed, by relaunch or by the watchdog, are skipped.
			if (h.activity.isDestroyed()) continue;
			// Playback is stopped and queued work run before the activity is destroyed, so the
			// service is not left playing into the next test.
			h.activity.service.doStopPlayback();
			AppHarness.waitFor(() -> true);
			h.controller.pause().stop().destroy();
		}
		Phantom.reset();
		AccessToken.setCurrentAccessToken(null);
		// RadioactiveAudioStatus.shared is static, so playback flag, station and metadata are
		// reset by hand.
		RadioactiveAudioStatus.shared.bPlaybackStarted = false;
		RadioactiveAudioStatus.shared.currentStation = null;
		RadioactiveAudioStatus.shared.currentMeta = null;
	}

	@Test
	public void configFeedsAppAndShowsMainView() throws Exception {
		AppHarness h = start();
		RadioactivePrefs prefs = RadioactivePrefs.shared();
		assertEquals(1, prefs.numConfigDownloads);
		assertTrue(AppHarness.backend.requests().contains("/config.php?client=pelvonia&app=gen1&legacy=1"));
		// Compared as a list, so the station ids must keep the config's order.
		assertEquals(Arrays.asList("gen1", "gen2", "jak"), new ArrayList<String>(prefs.stationsById.keySet()));
		assertEquals("banner1", h.activity.adsManager.ads("banners").get(0).id);
		assertNotNull(prefs.more);
		XMainViewController main = (XMainViewController) h.activity.view_main;
		assertNotNull(main.rotateAd);
		assertSame(prefs.couponMgr, field(main, "couponMgr"));
		assertNotNull(prefs.couponMgr);
		assertEquals(View.VISIBLE, h.view("main__view_main").getVisibility());
		assertEquals(View.GONE, h.view("main__lbl_loading").getVisibility());
		// Past the watchdog's limit; once the config has loaded the activity must stay alive.
		AppHarness.idleFor(61000);
		assertFalse(h.activity.isFinishing());
	}

	@Test
	public void failedConfigKeepsLoadingThenWatchdogQuits() throws Exception {
		// Points the config at a closed port so the download fails.
		RadioactivePrefs.CONFIG_ENDPOINT = deadEndpoint();
		// waitForConfig is false because no config ever arrives; open only idles the looper for
		// 1.5 s.
		AppHarness h = open(new AppHarness().bindService(), false);
		assertEquals(h.activity.getString(R.string.service_loading), h.text("main__lbl_loading"));
		assertEquals(View.VISIBLE, h.view("main__lbl_loading").getVisibility());
		assertEquals(View.GONE, h.view("main__view_main").getVisibility());
		assertEquals(0, RadioactivePrefs.shared().numConfigDownloads);
		AppHarness.idleFor(59000);
		assertFalse(h.activity.isFinishing());
		// 59 s leaves the activity running and 61 s finishes it, so the watchdog fires between
		// those two marks.
		AppHarness.idleFor(2000);
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void savedSplashAdShowsBeforeMainView() throws Exception {
		AppHarness.backend.setAdsJson(String.format(SPLASH, "/ads/splash1.png"));
		AppHarness first = start();
		// The first launch downloads the ad file; only once it is on disk does a second launch
		// have a saved splash to show.
		assertTrue(AppHarness.waitFor(() -> first.activity.adsManager.ads("splash").get(0).file().exists()));
		// A null endpoint keeps the working config, so open waits for it.
		AppHarness h = relaunch(first, null);
		ImageView splash = h.view("app__img_splash");
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertNotNull(splash.getDrawable());
		assertTrue(RadioactivePrefs.shared().bIsMediaPlaying);
		assertEquals(View.GONE, h.view("main__view_main").getVisibility());
		// After the 3000 ms splash duration the splash hides, the media-playing flag clears and
		// the main view appears.
		AppHarness.idleFor(3000);
		assertEquals(View.GONE, splash.getVisibility());
		assertFalse(RadioactivePrefs.shared().bIsMediaPlaying);
		assertEquals(View.VISIBLE, h.view("main__view_main").getVisibility());
	}

	@Test
	public void savedVideoAdHoldsWatchdogOffUntilItEnds() throws Exception {
		AppHarness.backend.setAdsJson(VIDEO);
		AppHarness first = start();
		assertTrue(AppHarness.waitFor(() -> first.activity.adsManager.ads("video").get(0).file().exists()));
		// The config is unreachable, so only the playing video keeps the watchdog from finishing
		// the activity.
		AppHarness h = relaunch(first, deadEndpoint());
		VideoView video = h.view("app__video");
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.VISIBLE, h.view("app__video_container").getVisibility());
		assertEquals(View.GONE, h.view("main__view_main").getVisibility());
		// 61 s would normally trip the watchdog, yet the activity stays while the video runs.
		AppHarness.idleFor(61000);
		assertFalse(h.activity.isFinishing());
		// Completion is fired by hand because Robolectric plays no video.
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		AppHarness.waitFor(() -> true);
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(View.GONE, h.view("app__video_container").getVisibility());
		assertFalse(RadioactivePrefs.shared().bIsMediaPlaying);
		// The config still cannot load, so the loading view is shown once the video ends.
		assertEquals(View.VISIBLE, h.view("main__view_loading").getVisibility());
	}

	@Test
	public void unplayableSavedAdLaunchesAtOnceAndWatchdogStillQuits() throws Exception {
		// With this set, Robolectric refuses undecodable image data, so the saved notAnImage file
		// cannot be shown.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		AppHarness.backend.setAdsJson(String.format(SPLASH, "/media/notAnImage.png"));
		AppHarness first = start();
		assertTrue(AppHarness.waitFor(() -> first.activity.adsManager.ads("splash").get(0).file().exists()));
		AppHarness h = relaunch(first, deadEndpoint());
		// The unplayable splash is skipped at once, so nothing holds off the watchdog below.
		assertEquals(View.GONE, h.view("app__img_splash").getVisibility());
		assertFalse(RadioactivePrefs.shared().bIsMediaPlaying);
		assertEquals(View.VISIBLE, h.view("main__view_loading").getVisibility());
		assertEquals(View.VISIBLE, h.view("main__lbl_loading").getVisibility());
		AppHarness.idleFor(61000);
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void facebookDoItLaterRemovesOverlaysAndStartsRadio() throws Exception {
		AppHarness h = start();
		assertEquals(View.VISIBLE, h.view("main__facebook_login").getVisibility());
		ImageButton login = h.view("facebook_login__btn_login"), cancel = h.view("facebook_login__btn_cancel");
		// Each button is checked by the resource its drawable was created from: the login button
		// through its background, the cancel button through its image.
		assertEquals(R.drawable.login__btn_facebook, shadowOf(login.getBackground().getCurrent()).getCreatedFromResId());
		assertEquals(R.drawable.login__btn_doitlater, shadowOf(cancel.getDrawable().getCurrent()).getCreatedFromResId());
		assertFalse(h.playing());
		// A tap elsewhere while the prompt is up must leave the main view showing.
		h.click("nav__btn_podcast");
		AppHarness.waitFor(() -> true);
		assertEquals(View.VISIBLE, h.view("main__view_main").getVisibility());
		h.cancelFacebook();
		// h.view returns null for these, so the overlays are taken out of the view tree rather
		// than only hidden.
		assertNull(h.view("main__facebook_login"));
		assertNull(h.view("main__view_loading"));
		assertNotNull(field(h.activity, "adRequestObject"));
		assertTrue(AppHarness.waitFor(() -> h.playing()));
		// Loading the config a second time must not bring the prompt back.
		assertTrue(h.activity.onAppConfigLoaded());
		assertNull(h.view("main__facebook_login"));
	}

	@Test
	public void facebookLoginCancelKeepsPromptThenSuccessStoresProfile() throws Exception {
		AppHarness h = start();
		// A null profile acts as a cancelled login: a toast shows, the prompt stays and no ad
		// request is made.
		h.loginFacebook(null);
		assertTrue(ShadowToast.showedToast(h.activity.themesManager.getText("Share__msg_FBLogInCancel")));
		assertEquals(View.VISIBLE, h.view("main__facebook_login").getVisibility());
		assertNull(field(h.activity, "adRequestObject"));
		h.loginFacebook(PROFILE);
		assertTrue(ShadowToast.showedToast(h.activity.themesManager.getText("share_msg_fbLoggedIn")));
		// The profile and ad parameters are written to the gen1 service preferences, possibly
		// later, hence the wait.
		SharedPreferences sp = h.app.getSharedPreferences("gen1_servicePrefs", 0);
		assertTrue(AppHarness.waitFor(() -> sp.getString("facebook.user", null) != null));
		assertEquals("7", new JSONObject(sp.getString("facebook.user", null)).getString("id"));
		// The female profile yields gender:f; only that prefix and the age key are checked, not
		// the age value.
		assertTrue(sp.getString("adswizz.urlparams", "").startsWith("gender:f;age:"));
		assertNull(h.view("main__facebook_login"));
		assertTrue(AppHarness.waitFor(() -> h.playing()));
	}

	@Test
	public void prerollVideoPlaysFullScreenThenRadio() throws Exception {
		AppHarness h = start();
		// Queued after launch but before the prompt is answered, since answering the prompt is
		// what creates the ad request.
		Phantom.setNextAdResponse(ad("/media/preroll.mp4", null));
		h.cancelFacebook();
		AdRequestObjectInterface req = field(h.activity, "adRequestObject");
		assertEquals("5", req.zoneId);
		assertEquals(5000, req.timeout);
		assertEquals("radioactive.adswizz.com", req.server);
		// tagsArray is URL-encoded, so it is decoded before the checks; the decoded text is also
		// the assertion message.
		String tags = URLDecoder.decode(req.tagsArray, StandardCharsets.UTF_8);
		assertTrue(tags, tags.startsWith("stationid=gen1&companionads=true"));
		assertTrue(tags, tags.contains("&aw_0_1st.stationid=gen1&playerid=gen1_android&"));
		VideoView video = h.view("app__video");
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.VISIBLE, h.view("app__video_container").getVisibility());
		assertEquals(View.GONE, h.view("main__view_main").getVisibility());
		assertEquals(AppHarness.backend.base() + "/media/preroll.mp4", shadowOf(video).getVideoURIString());
		// Preparing the video reports AdVideoStart; the radio stays off until completion is fired.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(AppHarness.waitFor(() -> Phantom.trackedEvents().contains("AdVideoStart")));
		assertFalse(h.playing());
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertTrue(AppHarness.waitFor(() -> Phantom.trackedEvents().contains("AdVideoComplete")));
		assertTrue(AppHarness.waitFor(() -> h.playing()));
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(View.VISIBLE, h.view("main__view_main").getVisibility());
	}

	@Test
	public void prerollClickThroughOpensUrlAndStartsRadio() throws Exception {
		AppHarness h = start();
		Phantom.setNextAdResponse(ad("/media/preroll.mp4", "http://ads.example/landing"));
		h.cancelFacebook();
		VideoView video = h.view("app__video");
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN on the video is enough to open the click-through URL, report
		// AdClickThru and fall back to radio.
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent open = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://ads.example/landing", open.getDataString());
		assertTrue(AppHarness.waitFor(() -> Phantom.trackedEvents().contains("AdClickThru")));
		assertTrue(AppHarness.waitFor(() -> h.playing()));
		assertEquals(View.GONE, video.getVisibility());
	}

	@Test
	public void prerollVideoErrorStartsRadio() throws Exception {
		AppHarness h = start();
		Phantom.setNextAdResponse(ad("/media/preroll.mp4", null));
		h.cancelFacebook();
		VideoView video = h.view("app__video");
		assertEquals(View.VISIBLE, video.getVisibility());
		// A playback error ends the ad the same way completion does: video hidden, radio started.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(AppHarness.waitFor(() -> h.playing()));
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(View.VISIBLE, h.view("main__view_main").getVisibility());
	}

	@Test
	public void withTokenNoPromptAdWithoutMediaAndLateAdFallToRadio() throws Exception {
		// A current token skips the prompt, and an ad whose media source is empty is passed over,
		// so radio starts at once.
		AccessToken.setCurrentAccessToken(new AccessToken(PROFILE));
		Phantom.setNextAdResponse(ad("", null));
		AppHarness h = start();
		assertEquals(View.GONE, h.view("main__facebook_login").getVisibility());
		assertTrue(AppHarness.waitFor(() -> h.playing()));
		// A second ad queued once radio is playing must not show video when the config is loaded
		// again.
		Phantom.setNextAdResponse(ad("/media/late.mp4", null));
		assertTrue(h.activity.onAppConfigLoaded());
		AppHarness.waitFor(() -> true);
		assertEquals(View.GONE, h.view("app__video").getVisibility());
		assertEquals(View.VISIBLE, h.view("main__view_main").getVisibility());
		assertTrue(h.playing());
	}

	@Test
	public void radioStartsDefaultStationAndRestartsWhatPlays() throws Exception {
		AppHarness h = start();
		h.cancelFacebook();
		// gen1 is the station started by default.
		assertTrue(AppHarness.waitFor(() -> plays("gen1")));
		assertEquals(View.VISIBLE, h.view("main__main").getVisibility());
		((XMainViewController) h.activity.view_main).Stations__onStationSelected("gen2");
		assertTrue(AppHarness.waitFor(() -> plays("gen2")));
		// The relaunch reuses the service, which is still playing gen2, so playing is already
		// true; answering the prompt then starts the default gen1 again.
		AppHarness again = relaunch(h, null);
		assertTrue(again.playing());
		again.cancelFacebook();
		assertTrue(AppHarness.waitFor(() -> plays("gen1")));
	}

	private static boolean plays(String stationId) {
		RadioactiveAudioStatus s = RadioactiveAudioStatus.shared;
		// False when playback has not started or no station is set.
		return s.bPlaybackStarted && s.currentStation != null && stationId.equals(s.currentStation.id);
	}

	private AppHarness start() throws Exception {
		return open(new AppHarness().bindService(), true);
	}

	/**
	 * With waitForConfig, launch does the setup; otherwise the activity is built directly and the
	 * main looper is idled every 10 ms for 1.5 s of wall time.
	 */
	private AppHarness open(AppHarness h, boolean waitForConfig) throws Exception {
		launched.add(h);
		if (waitForConfig) return h.launch();
		h.controller = Robolectric.buildActivity(XMainActivity.class).setup();
		h.activity = h.controller.get();
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return h;
	}

	/** A second launch with the same service, after the first activity is gone; endpoint: where the config is fetched. */
	private AppHarness relaunch(AppHarness first, String endpoint) throws Exception {
		// The first activity is destroyed before the second is built, so only one is alive, and
		// its service object is handed over.
		first.controller.pause().stop().destroy();
		if (endpoint != null) RadioactivePrefs.CONFIG_ENDPOINT = endpoint;
		AppHarness h = new AppHarness();
		h.service = first.service;
		// Only a working config (null endpoint) is waited for.
		return open(h, endpoint == null);
	}

	private static String deadEndpoint() throws Exception {
		// A backend is started only to obtain a port and stopped at once, so nothing listens at
		// the returned address.
		StubBackend stopped = StubBackend.start();
		String host = "127.0.0.1:" + stopped.port();
		stopped.stop();
		return host;
	}

	private static AdResponse ad(String path, String clickThru) {
		AdResponse ad = new AdResponse();
		// An empty path keeps the media source empty, which the tests use for an ad without media.
		ad.mediaFile.source = path.isEmpty() ? "" : AppHarness.backend.base() + path;
		ad.clickThru = clickThru;
		return ad;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
