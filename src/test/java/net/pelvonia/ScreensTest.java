/*
 * Robolectric tests of the screens around the player: the stations, podcast, song-info, share,
 * contact, more and coupons screens, the back key and the quit menu. start() launches against the
 * stub, dismisses the Facebook prompt and waits for playback with a song. top() reads the
 * controller on top of the main stack, and null means only the player shows. List rows are built
 * straight from adapters, so list checks do not need layout. @Before clears the shared audio
 * status and sets hasPhone false, because both are static and survive across tests.
 */
package net.pelvonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.app.sharing.ShareAPI;
import sg.vallavio.app.sharing.SharedItem;
import sg.vallavio.audio.Song;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.views.controllers.coupon.CouponManager;
import sg.vallavio.views.controllers.coupon.CouponsViewController;
import sg.vallavio.views.controllers.more.MoreViewController;
import sg.vallavio.views.controllers.song.SongInfoViewController;
import sg.vallavio.views.controllers.stationselector.StationsListItem;
import sg.vallavio.xapi.twitter.TwitterAPI;
import views.podcast.XPodcastViewController;
import views.podcast.XPodcastsFeedListAdapter;
import views.podcast.XPodcastsSectionListAdapter;
import views.podcast.XPodcastsViewSection;
import views.podcast.XPodcastsFeedViewController;
import views.podcast.XPodcastsViewController;
import views.station.StationsViewController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppHarness h;
	/**
	 * The shared singleton, so changes here are what the app reads.
	 */
	private RadioactiveAudioStatus status = RadioactiveAudioStatus.shared;

	@Before
	public void reset() {
		status.currentMeta = null;
		status.currentStation = null;
		status.bPlaybackStarted = false;
		// Off by default, so calling is refused unless a test turns it on.
		RadioactiveApp.hasPhone = false;
	}

	private void start() throws Exception {
		h = AppHarness.start();
		h.cancelFacebook();
		assertTrue(AppHarness.waitFor(() -> h.playing() && status.currentMeta != null));
	}

	private RadioactiveViewController top() {
		return h.activity.view_main.view_stackable.getTopController();
	}

	private int id(String name) {
		return h.app.getResources().getIdentifier(name, "id", h.app.getPackageName());
	}

	private <T extends View> T topView(String name) {
		// Searches only the top controller, because list_sections exists both in the sections
		// screen and in the feed screen stacked on it.
		return top().controllerView.findViewById(id(name));
	}

	private void pick(ListView list, int pos) {
		ListAdapter a = list.getAdapter();
		// Passes a row view built by the adapter, because a list that was never laid out has no
		// child views to click.
		list.performItemClick(a.getView(pos, null, list), pos, a.getItemId(pos));
		AppHarness.waitFor(() -> true);
	}

	private String rowText(ListView list, int pos, String id) {
		// Builds the row afresh each time. Header rows and item rows use different label ids, as
		// the callers' lbl_title and title show.
		TextView label = list.getAdapter().getView(pos, null, list).findViewById(id(id));
		return String.valueOf(label.getText());
	}

	private void back() {
		// Sends both halves of the key press, as a real back key does.
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHarness.waitFor(() -> true);
	}

	private Intent nextStarted() {
		return shadowOf(h.activity).getNextStartedActivity();
	}

	@Test
	public void stationsTabListsStationsAndPickingOneSwitchesToIt() throws Exception {
		start();
		// Stopped first, so playing again after the pick can only come from the station switch.
		h.click("player__btn_play");
		assertTrue(AppHarness.waitTimed(() -> !h.playing()));
		h.click("nav__btn_stations");
		assertTrue(top() instanceof StationsViewController);
		ListView list = h.view("stations__list");
		String[] ids = {"gen1", "gen2", "jak"};
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			StationsListItem item = (StationsListItem)list.getAdapter().getItem(i);
			assertEquals(ids[i], item.station.id);
			// Each station row carries a StateListDrawable image.
			assertTrue(item.image instanceof StateListDrawable);
		}
		// Row 2 is jak; picking it starts jak and also switches the theme to jak's.
		pick(list, 2);
		assertTrue(AppHarness.waitFor(() -> h.playing() && "jak".equals(status.currentStation.id)
				&& "jak".equals(h.activity.themesManager.getCurrentThemeName())));
		assertEquals("jak", RadioactivePrefs.shared().getLastPlayedStationIdFromPrefs());
		// The theme change reaches the player's labels, here their text color.
		assertTrue(AppHarness.waitFor(() -> ((TextView) h.view("lbl_metaTrackTitle")).getCurrentTextColor() == Color.parseColor("#FFCC00")));
		// The pick also closes the stations screen, leaving only the player.
		assertNull(top());
		assertEquals(View.VISIBLE, h.view("main__main").getVisibility());
		assertEquals(View.VISIBLE, h.view("player__ad").getVisibility());
		h.click("nav__btn_podcast");
		// jak's podcast tab shows the empty label.
		assertEquals(View.VISIBLE, h.view("podcasts__lbl_empty").getVisibility());
		assertEquals("No podcasts yet", h.text("podcasts__lbl_empty"));
	}

	@Test
	public void podcastsTabOpensFeedItemAndPlaysIt() throws Exception {
		start();
		h.click("nav__btn_podcast");
		assertTrue(top() instanceof XPodcastsViewController);
		ListView sections = h.view("list_sections");
		// Five rows mixing section headers (rows 0 and 3, label lbl_title) with feed rows (label
		// title).
		assertEquals(5, sections.getAdapter().getCount());
		assertEquals("Shows", rowText(sections, 0, "lbl_title"));
		assertEquals("Gen1 Mornings", rowText(sections, 1, "title"));
		assertEquals("Interviews", rowText(sections, 3, "lbl_title"));
		pick(sections, 1);
		assertTrue(top() instanceof XPodcastsFeedViewController);
		ListView feed = topView("list_sections");
		// Four rows: day headers with the date in lbl_title, and episodes under them.
		assertEquals(4, feed.getAdapter().getCount());
		assertEquals("02/05/2024", rowText(feed, 0, "lbl_title"));
		assertEquals("01/05/2024", rowText(feed, 2, "lbl_title"));
		pick(feed, 1);
		assertTrue(top() instanceof XPodcastViewController);
		assertEquals("Gen1 Mornings 1", h.text("lbl_podcast"));
		assertEquals("02/05/2024", h.text("lbl_podcastdate"));
		assertEquals("Duration: 00:25:00", h.text("lbl_podcastduration"));
		assertEquals("Highlights from Gen1 Mornings 1.", h.text("txt_podcastsummary"));
		XPodcastViewController item = (XPodcastViewController)top();
		// Playing an episode stops live; stopping it reconnects live with a toast.
		h.click("btn_playstop");
		assertNotNull(item.player);
		assertTrue(AppHarness.waitTimed(() -> !h.playing()));
		h.click("btn_playstop");
		assertNull(item.player);
		assertEquals("Reconnecting to live stream...", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHarness.waitTimed(() -> h.playing()));
	}

	@Test
	public void albumCoverOpensSongDetailsOnlyWithASong() throws Exception {
		start();
		Song song = status.currentMeta;
		status.currentMeta = null;
		// With no current song, a tap on the cover opens nothing.
		h.click("player__img_albumCover");
		assertNull(top());
		status.currentMeta = song;
		h.click("player__img_albumCover");
		assertTrue(top() instanceof SongInfoViewController);
		assertEquals(song.title, h.text("info__lbl_title_metaTrackTitle"));
		assertEquals(song.artist, h.text("info__lbl_title_metaArtistName"));
	}

	@Test
	public void sharePopupSharesByEmailFacebookAndTwitter() throws Exception {
		start();
		assertTrue(h.view("player__btn_share").isEnabled());
		h.click("player__btn_share");
		assertEquals(View.VISIBLE, h.view("player__view_popup").getVisibility());
		String title = status.currentMeta.title;
		h.click("share__btn_email");
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Listen to Gen1 FM", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(title));
		h.click("share__btn_facebook");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Now playing on Gen1 FM, the Gen1 app", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + title));
		h.click("share__btn_twitter");
		// The first Twitter share asks for confirmation, then signs in through the stub's
		// authorize page. newIntent delivers the callback URL as a browser would.
		AlertDialog dlg = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(h.followTwitterSignIn())));
		assertTrue(AppHarness.waitFor(() -> "Your status has been posted".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(AppHarness.backend.statuses().get(0).contains(title));
		// The second share uses the stored sign-in. It shows the posted message with title, artist
		// and station filled in, while the stub still holds only one status.
		h.click("share__btn_twitter");
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idleFor(100);
		String posted = ShadowToast.getTextOfLatestToast();
		assertEquals(h.activity.themesManager.getText("share_msg_posted").replace("{title}", title)
				.replace("{artist}", status.currentMeta.artist).replace("{station}", "Gen1 FM"), posted);
		assertFalse(posted.endsWith(": "));
		assertEquals(1, AppHarness.backend.statuses().size());
		ShadowToast.reset();
		// Posting directly with false shows the same message.
		h.activity.contentSharer.doPostStatus(ShareAPI.TWITTER, new SharedItem(status.currentStation, status.currentMeta), false);
		assertEquals(posted, ShadowToast.getTextOfLatestToast());
		assertNotEquals("", RadioactivePrefs.shared().getPrefsString(TwitterAPI.kPrefsTwitter_userKey, ""));
		h.click("share__btn_close");
		assertEquals(View.GONE, h.view("player__view_popup").getVisibility());
	}

	@Test
	public void contactPopupOffersTheLastPlayedStationsContacts() throws Exception {
		start();
		// Turned on so the call button can start a dial intent.
		RadioactiveApp.hasPhone = true;
		h.click("nav__btn_contact");
		assertEquals(View.VISIBLE, h.view("player__view_popup").getVisibility());
		assertEquals("Gen1 FM", h.text("contact__lbl_station"));
		h.click("contact__btn_call");
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("+65 6000 0001", call.getData().getSchemeSpecificPart());
		h.click("contact__btn_sms");
		assertEquals("sms:+65 7000 0001", nextStarted().getData().toString());
		h.click("contact__btn_email");
		assertArrayEquals(new String[] {"studio@gen1.example"}, nextStarted().getStringArrayExtra(Intent.EXTRA_EMAIL));
		h.click("contact__btn_web");
		assertEquals("http://gen1.example", nextStarted().getData().toString());
	}

	@Test
	public void promotionsStackCouponsWithoutNavigationBar() throws Exception {
		start();
		h.click("nav__btn_more");
		assertTrue(top() instanceof MoreViewController);
		h.click("more__btn_promotions");
		assertTrue(top() instanceof CouponsViewController);
		assertEquals(View.GONE, h.view("navigation_layout").getVisibility());
		ListView list = h.view("coupons__list");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("GEN1-COFFEE", rowText(list, 0, "coupon__lbl_code"));
		back();
		assertTrue(top() instanceof MoreViewController);
		assertEquals(View.VISIBLE, h.view("navigation_layout").getVisibility());
	}

	@Test
	public void backKeyPopsScreensClosesPopupAndLeavesAtPlayer() throws Exception {
		start();
		h.click("nav__btn_stations");
		// A controller whose onBackButtonPressed returns true consumes back and stays on top.
		RadioactiveViewController keeper = new RadioactiveViewController("keeper", h.activity, new FrameLayout(h.activity), null) {
			public boolean onBackButtonPressed() { return true; }
		};
		h.activity.pushViewOnStack(keeper);
		back();
		assertSame(keeper, top());
		h.activity.popViewFromStack();
		// With keeper gone, back closes the stations screen.
		back();
		assertNull(top());
		assertEquals(View.VISIBLE, h.view("main__main").getVisibility());
		h.click("nav__btn_contact");
		// Back closes the popup first; the activity finishes only when back comes at the bare
		// player.
		back();
		assertEquals(View.GONE, h.view("player__view_popup").getVisibility());
		assertFalse(h.activity.isFinishing());
		back();
		assertTrue(h.activity.isFinishing());
	}

	@Test
	public void menuQuitEndsAppAndService() throws Exception {
		start();
		// Quit finishes the activity and kills the process.
		shadowOf(h.activity).clickMenuItem(R.id.quit);
		assertTrue(h.activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void podcastItemPlaysAudioAdFirstAndDoesNotResumeStoppedLive() throws Exception {
		AppHarness.startBackend();
		AppHarness.backend.setAdsJson("{\"ads\":{\"audio\":[{\"id\":\"a1\",\"type\":\"audio\",\"url\":\"{{BASE}}/media/ad.mp3\",\"priority\":1}]}}");
		try {
			h = new AppHarness().bindService().launch();
		} finally {
			// Cleared as soon as the launch is built, so only this launch gets the ad config.
			AppHarness.backend.setAdsJson(null);
		}
		String ad = AppHarness.backend.base() + "/media/ad.mp3";
		DataSource adFile = DataSource.toDataSource(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(ad));
		// The ad file lasts 1000 ms and every other source 600000 ms, so the ad finishes after one
		// second of clock.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ds.equals(adFile) ? 1000 : 600000, 0));
		assertTrue(AppHarness.waitFor(() -> RadioactiveCacheManager.IsFileExistFromUrl(ad)));
		h.cancelFacebook();
		// The pre-roll makes the play button unclickable until the station starts.
		assertFalse(h.view("player__btn_play").isClickable());
		assertTrue(AppHarness.waitTimed(() -> h.playing() && h.view("player__btn_play").isClickable()));
		h.click("player__btn_play");
		assertTrue(AppHarness.waitTimed(() -> !h.playing()));
		h.click("nav__btn_podcast");
		pick(h.view("list_sections"), 1);
		pick(topView("list_sections"), 1);
		XPodcastViewController item = (XPodcastViewController)top();
		// With an ad cached, the episode waits: no player and a disabled button until the ad has
		// played.
		h.click("btn_playstop");
		assertNull(item.player);
		assertFalse(item.btn_playstop.isEnabled());
		assertTrue(AppHarness.waitTimed(() -> item.player != null));
		h.click("btn_playstop");
		assertNull(item.player);
		// Live was stopped before the episode, so stopping it does not reconnect live.
		assertNotEquals("Reconnecting to live stream...", ShadowToast.getTextOfLatestToast());
		AppHarness.idleFor(1000);
		assertFalse(h.playing());
	}

	@Test
	public void feedsShowCachedOrDefaultThumbnailAndGroupItemsByDayNewestFirst() throws Exception {
		start();
		int noThumb = R.drawable.podcast__img_default;
		h.click("nav__btn_podcast");
		ListView sections = h.view("list_sections");
		assertTrue(AppHarness.waitFor(() -> RadioactiveCacheManager.IsFileExistFromUrl(AppHarness.backend.base() + "/podcasts/gen1-mornings.png")));
		// A feed whose thumbnail is cached shows it instead of the default resource.
		assertNotEquals(noThumb, thumbRes(sections.getAdapter().getView(1, null, sections)));
		// Three episodes over two days, out of order.
		JSONObject feed = new JSONObject("{\"title\":\"F\",\"items\":[" + episode("a", "2024-05-01 10:00:00") + ","
				+ episode("b", "2024-05-03 09:00:00") + "," + episode("c", "2024-05-01 18:00:00") + "]}");
		XPodcastsViewSection section = XPodcastsViewSection.LoadFromJSON(new JSONObject().put("title", "S").put("items", new JSONArray().put(feed)));
		ListView list = new ListView(h.activity);
		list.setAdapter(new XPodcastsSectionListAdapter(h.activity, Arrays.asList(section)));
		// A feed with no thumbnail shows the default resource.
		assertEquals(noThumb, thumbRes(list.getAdapter().getView(1, null, list)));
		list.setAdapter(new XPodcastsFeedListAdapter(h.activity, section.getItemAt(0)));
		// Two day headers plus three episodes: the newest day first, and within one day a (10:00)
		// before c (18:00).
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("03/05/2024", rowText(list, 0, "lbl_title"));
		assertEquals("b", rowText(list, 1, "title"));
		assertEquals("01/05/2024", rowText(list, 2, "lbl_title"));
		assertEquals("a", rowText(list, 3, "title"));
		assertEquals("c", rowText(list, 4, "title"));
	}

	private static String episode(String title, String date) {
		// Only title, guid and date carry values; every other field is empty.
		return "{\"title\":\"" + title + "\",\"description\":\"\",\"guid\":\"" + title + "\",\"date\":\"" + date
				+ "\",\"link\":\"\",\"author\":\"\",\"subtitle\":\"\",\"summary\":\"\",\"duration\":\"\",\"thumbnail\":\"\",\"media\":\"\",\"type\":\"\"}";
	}

	private int thumbRes(View row) {
		ImageView v = row.findViewById(R.id.thumbnail);
		// The resource the drawable was created from, compared with the default thumbnail's id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void contactFollowsPickedStationAndCallsNeedAPhone() throws Exception {
		start();
		h.click("nav__btn_stations");
		// Row 1 is gen2; the contact popup then shows gen2's details.
		pick(h.view("stations__list"), 1);
		h.click("nav__btn_contact");
		assertEquals("Gen2 FM", h.text("contact__lbl_station"));
		h.click("contact__btn_call");
		// hasPhone is false here, so the call button starts nothing.
		assertNull(nextStarted());
		h.click("contact__btn_web");
		assertEquals("http://gen2.example", nextStarted().getData().toString());
	}

	@Test
	public void promotionsWithoutCouponsShowToast() throws Exception {
		start();
		// An empty coupon manager keeps the promotions screen from opening and shows a toast
		// instead.
		RadioactivePrefs.shared().couponMgr.syncCouponManager(CouponManager.fromJSON(null));
		h.click("nav__btn_more");
		h.click("more__btn_promotions");
		assertTrue(top() instanceof MoreViewController);
		assertEquals(View.VISIBLE, h.view("navigation_layout").getVisibility());
		assertEquals("There are no promotions yet. Please check back again later!", ShadowToast.getTextOfLatestToast());
	}
}
