/*
 * Robolectric tests of live playback. They cover the play/stop button and its image, an audio
 * pre-roll that holds the station back, the prompt when other music plays, and the toast when no
 * station exists. They also check now-playing data reaching the player and the targeting
 * parameters in the stream URL. Most tests start from playing(), which launches, dismisses the
 * Facebook prompt and waits for playback. @Before stops the static player and clears the shared
 * status, since both survive from one test to the next.
 */
package net.pelvonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.audio.Song;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.service.RadioactiveService;
import sg.vallavio.utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Before
	public void reset() {
		MusicPlayer.Stop(0, false);
		RadioactiveAudioStatus.shared.bPlaybackStarted = false;
		RadioactiveAudioStatus.shared.currentStation = null;
		RadioactiveAudioStatus.shared.currentMeta = null;
	}

	@Test
	public void playStopButtonStopsAndRestartsTheStation() throws Exception {
		AppHarness h = playing();
		ImageButton play = h.view("player__btn_play");
		// shows compares bitmaps; while playing, the play button carries the stop image.
		assertTrue(shows(h, play, "player__btn_stop"));
		h.click("player__btn_play");
		assertTrue(AppHarness.waitTimed(() -> !h.playing()));
		assertFalse(MusicPlayer.IsPlaying());
		assertTrue(shows(h, play, "player__btn_play"));
		// A direct click leaves the looper unrun, so the button can be seen disabled while the
		// start is pending.
		play.performClick();
		assertFalse(play.isEnabled());
		assertTrue(AppHarness.waitTimed(() -> h.playing() && MusicPlayer.IsPlaying()));
		assertTrue(play.isEnabled());
		assertTrue(shows(h, play, "player__btn_stop"));
		// The restart goes back to gen1, the station played before the stop.
		assertEquals("gen1", MusicPlayer.GetStatus().getSelectedStation().id);
	}

	@Test
	public void audioPreRollPlaysBeforeTheStation() throws Exception {
		AppHarness.startBackend();
		AppHarness.backend.setAdsJson("{\"ads\":{\"audio\":[{\"id\":\"a1\",\"type\":\"audio\",\"url\":\"{{BASE}}/media/a1.mp3\",\"priority\":1}]}}");
		try {
			AppHarness h = new AppHarness().bindService().launch();
			// The ad file is downloaded in the background; the pre-roll needs it on disk.
			assertTrue(AppHarness.waitFor(() -> h.activity.adsManager.ads("audio").get(0).file().exists()));
			h.cancelFacebook();
			AppHarness.idleFor(1000);
			// One second in, the pre-roll still holds back the station and keeps the play button
			// disabled.
			assertFalse(h.playing());
			assertFalse(h.view("player__btn_play").isEnabled());
			// Every stub media lasts 600000 ms, so this jump lets the pre-roll finish and the
			// station start.
			AppHarness.idleFor(600000);
			assertTrue(AppHarness.waitTimed(() -> h.playing()));
			assertTrue(h.view("player__btn_play").isEnabled());
		} finally {
			// Cleared in finally so the static stub does not serve the pre-roll config to later
			// tests.
			AppHarness.backend.setAdsJson(null);
		}
	}

	@Test
	public void otherAppsMusicAsksBeforePlaying() throws Exception {
		AppHarness h = playing();
		h.click("player__btn_play");
		assertTrue(AppHarness.waitTimed(() -> !h.playing()));
		// From here AudioManager reports that other music is active.
		shadowOf((AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		h.click("player__btn_play");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Another music stream is already playing. Do you wish to continue?", shadowOf(dialog).getMessage().toString());
		// The negative answer cancels with a toast and leaves playback off.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.idleFor(500);
		assertEquals("Playback cancelled.", ShadowToast.getTextOfLatestToast());
		assertFalse(h.playing());
		h.click("player__btn_play");
		// The positive answer goes on and starts the station.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHarness.waitTimed(() -> h.playing()));
	}

	@Test
	public void noStationAsksToSelectOne() throws Exception {
		AppHarness h = playing();
		h.click("player__btn_play");
		assertTrue(AppHarness.waitTimed(() -> !h.playing()));
		// Clearing both the current station and the prefs' station map leaves nothing to play.
		RadioactiveAudioStatus.shared.currentStation = null;
		RadioactivePrefs.shared().stationsById.clear();
		h.click("player__btn_play");
		assertEquals(h.activity.themesManager.getText("player_selectStation"), ShadowToast.getTextOfLatestToast());
		AppHarness.idleFor(1000);
		assertFalse(h.playing());
	}

	@Test
	public void nowPlayingReachesThePlayer() throws Exception {
		AppHarness h = playing();
		assertTrue(AppHarness.waitTimed(() -> RadioactiveAudioStatus.shared.currentMeta != null));
		Song song = RadioactiveAudioStatus.shared.currentMeta;
		// The song id is prefixed with the station id.
		assertTrue(song.songId.startsWith("gen1-"));
		assertEquals(song.title, h.text("lbl_metaTrackTitle"));
		assertEquals(song.artist, h.text("lbl_metaArtistName"));
		assertTrue(AppHarness.waitTimed(() -> RadioactiveCacheManager.IsFileExistFromUrl(song.cover_url)));
		ImageView cover = h.view("player__img_albumCover");
		// waitTimed because the cover is downloaded and decoded before it replaces the
		// placeholder.
		assertTrue(AppHarness.waitTimed(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 64));
		assertTrue(h.view("player__btn_share").isEnabled());
		assertEquals(View.VISIBLE, h.view("player__img_albumInfo").getVisibility());

		// A song with no id disables sharing and hides the album info.
		Song noId = new Song(new org.json.JSONObject("{\"title\":\"Jingle\",\"artist\":\"Gen1\"}"));
		AudioCoreEventsManager.updateMetaData(AudioCoreEventsManager.getCurrentReportingCode(), noId);
		assertTrue(AppHarness.waitTimed(() -> "Jingle".equals(h.text("lbl_metaTrackTitle"))));
		assertFalse(h.view("player__btn_share").isEnabled());
		assertEquals(View.GONE, h.view("player__img_albumInfo").getVisibility());
	}

	@Test
	public void streamUrlCarriesTargetingAndTheStoredProfile() throws Exception {
		AppHarness.startBackend();
		List<String> urls = Collections.synchronizedList(new ArrayList<String>());
		// Records the URL of every source handed to a media player; the last one is the live
		// stream.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			urls.add(AppHarness.url(ds));
			return new ShadowMediaPlayer.MediaInfo(600000, 0);
		});
		AppHarness h = new AppHarness().bindService().launch();
		// Stores the ad id under the service's prefs key before sign-in, so the stream started
		// after it carries listenerid=ad-42.
		h.app.getSharedPreferences("gen1_servicePrefs", Context.MODE_PRIVATE).edit().putString(RadioactiveService.PREFS_KEY_AD_ID, "ad-42").commit();
		h.loginFacebook("{\"id\":\"1\",\"name\":\"Ana\",\"gender\":\"female\",\"birthday\":\"04/02/1990\"}");
		assertTrue(AppHarness.waitFor(() -> h.playing()));
		String url = urls.get(urls.size() - 1);
		// Computed the same way as the app's age, so the check holds on any day.
		int age = Period.between(LocalDate.of(1990, 4, 2), LocalDate.now()).getYears();
		// The whole awparams value is URL-encoded as one piece. It holds the station, the gender
		// as one letter, the age, the app and the companion-ad flags.
		assertTrue(url, url.startsWith(AppHarness.backend.base() + "/stream/gen1.mp3?awparams="
				+ StringUtils.URLEncode("stationid:gen1;gender:f;age:" + age + ";app:gen1;companionads:true&setLanguage=true&lan=[\"id\"]")
				+ "&listenerid=ad-42&aw_0_1st.stationid=gen1&playerid=gen1_android&"));
		// The full gender and the age also close the URL as aw_0_1st parameters.
		assertTrue(url, url.endsWith("&aw_0_1st.gender=female&aw_0_1st.age=" + age));
	}

	private static AppHarness playing() throws Exception {
		AppHarness h = AppHarness.start();
		h.cancelFacebook();
		assertTrue(AppHarness.waitFor(() -> h.playing()));
		return h;
	}

	/**
	 * getCurrent takes the drawable for the button's present state, and comparing bitmaps works
	 * when the button and the theme each hold their own drawable.
	 */
	private static boolean shows(AppHarness h, ImageButton b, String image) {
		return ((BitmapDrawable) b.getDrawable().getCurrent()).getBitmap()
				== ((BitmapDrawable) h.activity.themesManager.getImageDrawable(image)).getBitmap();
	}
}
