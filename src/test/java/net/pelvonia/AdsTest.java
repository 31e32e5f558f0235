/*
 * Robolectric tests of banner ads and in-stream ad overlays against the stub backend. Banner tests
 * launch with an ads config whose files are already cached, then move the looper clock and check
 * which drawable player__ad shows, the play counts, the report pings and the click-through
 * intents. Overlay tests launch while playing, then make the stub's stream metadata announce an ad
 * break or push a song update. They check the afr requests sent and adswizz__window's visibility
 * over time. The @After hook clears the stub's ads, afr answers and metadata, because the stub is
 * static and would carry them into the next test.
 */
package net.pelvonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;

import sg.vallavio.ads.Ad;
import sg.vallavio.ads.AdsManager;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactiveDrawableCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.Song;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * An image answer for the overlay. Its {{BASE}} placeholder must end up as the stub's base,
	 * which the webview check in streamAdShowsOverlayForItsDuration expects.
	 */
	private static final String AFR_IMAGE = "<html><body><a href='http://ads.example/aw'><img src='{{BASE}}/ads/aw.png'></a><div id=\"awz_append\"></div></body></html>";

	@After
	public void resetBackend() {
		// The backend is started lazily, so it is still null if no test in this run has started
		// it.
		if (AppHarness.backend != null) {
			AppHarness.backend.setAdsJson(null);
			AppHarness.backend.setAfr(null, null);
			AppHarness.backend.setStreamMeta(null);
		}
	}

	/**
	 * Builds one banner entry with duration priority*2000+1000. Priority 2 gives 5000 ms and
	 * priority 1 gives 3000 ms, and the rotation timings below depend on this.
	 */
	private static String ad(String id, String type, String path, int priority, String stations) {
		return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"url\":\"{{BASE}}" + path + "\",\"priority\":" + priority + ",\"stations\":" + stations
				+ ",\"reportUrl\":\"{{BASE}}/ping/" + id + "\",\"clickUrl\":\"http://ads.example/" + id + "\",\"duration\":" + (priority * 2000 + 1000) + "}";
	}

	/** Launches with these banners, their files cached as by an earlier launch, so the rotation that the config starts finds them all. */
	private static AppHarness launchWithBanners(String... ads) throws Exception {
		AppHarness.startBackend();
		AppHarness.backend.setAdsJson("{\"ads\":{\"banners\":[" + String.join(",", ads) + "]}}");
		for (String ad : ads)
			assertEquals(0, RadioactiveCacheManager.DownloadFile(new JSONObject(ad).getString("url").replace("{{BASE}}", AppHarness.backend.base()), true));
		return new AppHarness().bindService().launch();
	}

	private static Ad ad(AppHarness h, String id) {
		// Gives null when no ad has this id; adsAreKeptAcrossLaunches relies on that to see a
		// dropped ad.
		for (Ad ad : h.activity.adsManager.allAds()) if (ad.id.equals(id)) return ad;
		return null;
	}

	private static Object cachedImage(String path) {
		// Used with assertSame, so the banner must hold the very drawable object from the cache,
		// not a fresh decode.
		return RadioactiveDrawableCacheManager.getDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(AppHarness.backend.base() + path));
	}

	private static void idle(long ms) {
		// idleFor moves the clock and runs what fell due; the waitFor pass then lets background
		// threads finish and runs what they posted.
		AppHarness.idleFor(ms);
		AppHarness.waitFor(() -> true);
	}

	private static String clicked(AppHarness h) {
		// Consumes the next started activity, so each call sees a later one. Data-less intents
		// give the string "null".
		return String.valueOf(shadowOf(h.activity).getNextStartedActivity().getData());
	}

	@Test
	public void bannerShowsImageAdsInTurnAndOpensClickThrough() throws Exception {
		// img1 has priority 2 and a 5000 ms duration, so it is shown first.
		AppHarness h = launchWithBanners(ad("img1", "image", "/ads/img1.png", 2, "[]"), ad("img2", "image", "/ads/img2.png", 1, "[]"));
		ImageView banner = h.view("player__ad");
		assertSame(cachedImage("/ads/img1.png"), banner.getDrawable());
		assertEquals(1, ad(h, "img1").numTimePlayed());
		// The report ping goes out off the main thread, hence the wait.
		assertTrue(AppHarness.waitFor(() -> AppHarness.backend.requests().contains("/ping/img1")));
		// At 4000 ms img1's 5000 ms has not run out; one more second turns the banner to img2.
		idle(4000);
		assertSame(cachedImage("/ads/img1.png"), banner.getDrawable());
		idle(1000);
		assertSame(cachedImage("/ads/img2.png"), banner.getDrawable());
		assertEquals(1, ad(h, "img2").numTimePlayed());
		h.click("player__ad");
		assertEquals("http://ads.example/img2", clicked(h));
	}

	@Test
	public void bannerPlaysVideoThenAudioAdInItsPlace() throws Exception {
		// The video ad (priority 2) plays first, in the video view.
		AppHarness h = launchWithBanners(ad("vid1", "video", "/media/vid1.mp4", 2, "[]"), ad("aud1", "audio", "/media/aud1.mp3", 1, "[]"));
		VideoView video = h.view("player__video");
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(AppHarness.backend.base() + "/media/vid1.mp4"), shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		assertEquals(1, ad(h, "vid1").numTimePlayed());
		// A tap on the video opens vid1's click URL. The next assert checks that no second
		// activity was started.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("http://ads.example/vid1", clicked(h));
		assertNull(shadowOf(h.activity).getNextStartedActivity());
		// Completing the video by hand hides the video view and hands over to the audio ad.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		AppHarness.waitFor(() -> true);
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(1, ad(h, "aud1").numTimePlayed());
		assertTrue(AppHarness.waitFor(() -> AppHarness.backend.requests().containsAll(java.util.List.of("/ping/vid1", "/ping/aud1"))));
	}

	@Test
	public void bannerFallsBackToDefaultAndRestartsOnStationChange() throws Exception {
		// st2 is limited to gen2, so while gen1 plays the banner keeps the rotation's default
		// image.
		AppHarness h = launchWithBanners(ad("st2", "image", "/ads/st2.png", 1, "[\"gen2\"]"));
		XMainViewController main = (XMainViewController) h.activity.view_main;
		ImageView banner = h.view("player__ad");
		idle(1000);
		assertSame(main.rotateAd.getDefaultImage(), banner.getDrawable());
		assertEquals(View.VISIBLE, banner.getVisibility());
		h.click("nav__btn_stations");
		ListView list = h.view("stations__list");
		// Row 1 of the stations list is gen2; switching there brings st2 into the rotation.
		shadowOf(list).performItemClick(1);
		AppHarness.waitFor(() -> true);
		assertEquals(1, ad(h, "st2").numTimePlayed());
		assertNotSame(main.rotateAd.getDefaultImage(), banner.getDrawable());
		h.click("player__ad");
		assertEquals("http://ads.example/st2", clicked(h));
	}

	@Test
	public void adsAreKeptAcrossLaunches() throws Exception {
		AppHarness h = launchWithBanners(ad("keep", "image", "/ads/keep.png", 2, "[]"), ad("gone", "image", "/ads/gone.png", 1, "[]"));
		// waitTimed moves the clock, because keep's first play can come after launch returns.
		assertTrue(AppHarness.waitTimed(() -> ad(h, "keep").numTimePlayed() == 1));
		// The stub's config for the second launch lists only keep.
		h.controller.pause().stop().destroy();
		AppHarness.backend.setAdsJson("{\"ads\":{\"banners\":[" + ad("keep", "image", "/ads/keep.png", 2, "[]") + "]}}");
		h.launch();
		// keep's count carries over from the first launch, so one more showing makes it 2.
		assertEquals(2, ad(h, "keep").numTimePlayed());
		assertNull(ad(h, "gone"));
		// gone leaves the ads, but the saved state lists its URL among the deleted resources with
		// a positive markDeletion, and its cached file is still on disk.
		JSONObject saved = new JSONObject(RadioactivePrefs.shared().getPrefsString(AdsManager.kPrefs__adsManager, null));
		JSONObject marked = saved.getJSONArray(AdsManager.kJSON_deletedResources).getJSONObject(0);
		assertEquals(AppHarness.backend.base() + "/ads/gone.png", marked.getString("filePath"));
		assertTrue(marked.getLong("markDeletion") > 0);
		assertTrue(new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(AppHarness.backend.base() + "/ads/gone.png")).isFile());
	}

	/**
	 * Launched and playing. The first song's companion request has been answered (empty) before the test sets the afr
	 * answers, and the tests move the clock less than the meta poll's 15 s, so no other song update comes between.
	 */
	private static AppHarness launchForOverlay() throws Exception {
		AppHarness.startBackend();
		// Taken before launch, so the first song's companion request, whose cb is at or after
		// this, can be recognised.
		long since = System.currentTimeMillis();
		AppHarness h = new AppHarness().bindService().launch();
		h.cancelFacebook();
		assertTrue(AppHarness.waitFor(() -> h.playing()) && AppHarness.companionAnswered(since));
		return h;
	}

	/** An ad break in the stream: the stub stream's ICY metadata carries the AdsWizz marker. */
	private static void icyAd(String context, int durationMs) {
		// A durationMilliseconds of 0 is used where the tests close or replace the overlay by
		// hand.
		AppHarness.backend.setStreamMeta("StreamTitle='';adw_ad='true';durationMilliseconds='" + durationMs + "';insertionType='midroll';metadata='adswizzContext=" + context + "'");
	}

	private static String text(String text) {
		// A text answer; the overlay label is expected to show only the text, without the markup.
		return "<html><body>" + text + "<div id=\"awz_append\"></div></body></html>";
	}

	@Test
	public void streamAdShowsOverlayForItsDuration() throws Exception {
		AppHarness h = launchForOverlay();
		View overlay = h.view("adswizz__window");
		// The first answer is expected in the webview and the second in the label.
		AppHarness.backend.setAfr(AFR_IMAGE, text("Buy now at Gen1"));
		icyAd("ctx1", 5000);
		assertTrue(AppHarness.waitFor(() -> overlay.getVisibility() == View.VISIBLE && "Buy now at Gen1".equals(h.text("adswizz__lbl_text"))));
		assertTrue(shadowOf((android.webkit.WebView) h.view("adswizz__webview")).getLastLoadDataWithBaseURL().data.contains(AppHarness.backend.base() + "/ads/aw.png"));
		// One break asks both zone 2 and zone 4, each with the break's context.
		assertTrue(AppHarness.backend.requests().containsAll(java.util.List.of("/www/delivery/afr.php?zoneid=2&context=ctx1", "/www/delivery/afr.php?zoneid=4&context=ctx1")));
		// The overlay is still visible at 4000 ms of a 5000 ms break. The extra 500 ms after 5000
		// is the same allowance the other tests give the overlay to hide.
		idle(4000);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		idle(1000);
		idle(500);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void newStreamAdReplacesShownOneAndCloseHidesIt() throws Exception {
		AppHarness h = launchForOverlay();
		View overlay = h.view("adswizz__window");
		AppHarness.backend.setAfr(AFR_IMAGE, text("First"));
		icyAd("ctx2", 0);
		assertTrue(AppHarness.waitFor(() -> "First".equals(h.text("adswizz__lbl_text"))));
		AppHarness.backend.setAfr(AFR_IMAGE, text("Second"));
		icyAd("ctx3", 0);
		ShadowView shadow = Shadow.extract(overlay);
		// The second break starts a second animation. The window is hidden by 500 ms and shown
		// again with the second text by 1100 ms.
		assertTrue(AppHarness.waitFor(() -> shadow.getAnimations().size() == 2));
		idle(500);
		assertEquals(View.GONE, overlay.getVisibility());
		idle(600);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("Second", h.text("adswizz__lbl_text"));
		// Both the close button and the close label hide the overlay.
		h.click("adswizz__btn_close");
		idle(500);
		assertEquals(View.GONE, overlay.getVisibility());
		icyAd("ctx4", 0);
		assertTrue(AppHarness.waitFor(() -> overlay.getVisibility() == View.VISIBLE));
		h.click("adswizz__lbl_close");
		idle(500);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void songUpdateAsksForCompanionAdAndEmptyAnswersShowNothing() throws Exception {
		AppHarness h = launchForOverlay();
		View overlay = h.view("adswizz__window");
		// With only an image answer, a song update alone brings up the overlay. It comes from a
		// zone 6 request whose tags carry the station, artist and track.
		AppHarness.backend.setAfr(AFR_IMAGE, null);
		AudioCoreEventsManager.updateMetaData(AudioCoreEventsManager.getCurrentReportingCode(),
				new Song(new JSONObject("{\"id\":\"s1\",\"title\":\"Blue Hour\",\"artist\":\"Nightjar\"}")));
		assertTrue(AppHarness.waitTimed(() -> overlay.getVisibility() == View.VISIBLE));
		assertTrue(AppHarness.backend.requests().stream().anyMatch(r -> r.startsWith("/www/delivery/afr.php?zoneid=6&")
				&& r.endsWith("tagsArray=stationid%3Dgen1%26artist%3DNightjar%26track%3DBlue+Hour")));
		// A song with only an id hides the overlay again.
		AudioCoreEventsManager.updateMetaData(AudioCoreEventsManager.getCurrentReportingCode(), new Song(new JSONObject("{\"id\":\"s2\"}")));
		idle(500);
		assertEquals(View.GONE, overlay.getVisibility());
		// With both answers empty, the break is still asked for on zone 4 but nothing is shown.
		AppHarness.backend.setAfr(null, null);
		icyAd("ctx5", 0);
		assertTrue(AppHarness.waitFor(() -> AppHarness.backend.requests().contains("/www/delivery/afr.php?zoneid=4&context=ctx5")));
		idle(500);
		assertEquals(View.GONE, overlay.getVisibility());
		// Without an insertion type the ad break is still asked for, with no zone.
		AppHarness.backend.setStreamMeta("StreamTitle='';adw_ad='true';metadata='adswizzContext=ctx6'");
		assertTrue(AppHarness.waitFor(() -> AppHarness.backend.requests().contains("/www/delivery/afr.php?zoneid=&context=ctx6")));
	}
}
