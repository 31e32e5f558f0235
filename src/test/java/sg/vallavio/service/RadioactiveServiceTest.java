/*
 * Drives RadioactiveService through its binder under Robolectric. The media info provider records
 * every data source URL and shapes playback by substring: "/bad" is rejected, "/short" lasts 2 s,
 * and "/drop" fails after 1 s. Recorder turns listener callbacks into prefixed strings such as
 * "start:gen1". `idle` advances the looper in 100 ms slices. The tests cover station playback and
 * stream failover, replay to late clients, calls and audio focus, the stop timer and
 * self-shutdown, downloads, audio-file playlists, session values and data counters.
 */
package sg.vallavio.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import net.pelvonia.AppHarness;
import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.analytics.datacounter.DataCounter;
import sg.vallavio.analytics.datacounter.DataUsage;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class RadioactiveServiceTest {
	/**
	 * Synchronized because the provider runs when the service sets a data source, while the test
	 * reads the list through last() and count().
	 */
	final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	final Recorder events = new Recorder();
	AppHarness h;
	RadioactiveServiceConnection conn;
	IRadioactiveService binder;
	String base;

	@Before
	public void bind() throws Exception {
		// MusicPlayer is static, so playback left over from the previous test is stopped first.
		MusicPlayer.Stop(0, false);
		AppHarness.startBackend();
		base = AppHarness.backend.base();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			String url = AppHarness.url(ds);
			urls.add(url);
			// With no MediaInfo the shadow player cannot prepare the source, so "/bad" URLs never
			// play.
			if (url.contains("/bad"))
				return null;
			// MediaInfo takes the duration and then the preparation delay in ms. Every source
			// needs 300 ms to prepare; "/short" ends after 2000 ms and the rest run 600000 ms.
			MediaInfo info = new MediaInfo(url.contains("/short") ? 2000 : 600000, 300);
			if (url.contains("/drop"))
				info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			return info;
		});
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		RadioactiveApp.canReadPhoneState = true;
		h = new AppHarness().bindService();
		conn = connect(events);
		binder = conn.getBinder();
	}

	@Test
	public void stationPlaysInTheForegroundWithItsName() throws Exception {
		play(station("gen1", "Gen1 FM", "/stream/gen1.mp3"));
		// The start event carries the station id, and the foreground notification shows the
		// station name.
		assertTrue(AppHarness.waitTimed(() -> MusicPlayer.IsPlaying() && events.has("start:gen1")));
		assertEquals("Gen1 FM", notificationText());
		NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// gen1 has a configured language, so it is appended, encoded, to the stream URL.
		assertTrue(last().contains(StringUtils.URLEncode("&setLanguage=true&lan=[\"id\"]")));
		binder.doStopPlayback();
		assertTrue(AppHarness.waitTimed(() -> events.has("stop")));
		// Stopping leaves the foreground and removes the only notification.
		assertTrue(shadowOf(h.service).isForegroundStopped());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		play(station("x1", "", "/stream/x1.mp3"));
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));
		// An empty station name falls back to "Radio", and a station with no language gets no
		// setLanguage parameter.
		assertEquals("Radio", notificationText());
		assertFalse(last().contains("setLanguage"));
	}

	@Test
	public void failingStreamMovesToTheNextStreamAfterThreeSeconds() throws Exception {
		play(station("gen2", "Gen2", "/stream/drop.mp3", "/stream/ok.mp3"));
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));
		// drop.mp3 errors 1000 ms in. At 1500 ms playback has stopped. At 3500 ms the second
		// stream has not been tried yet, and by 5000 ms it has: a wait of about three seconds
		// after the error.
		idle(1500);
		assertFalse(MusicPlayer.IsPlaying());
		idle(2000);
		assertFalse(last().contains("/stream/ok.mp3"));
		idle(1500);
		assertTrue(last().contains("/stream/ok.mp3"));
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));

		// A source rejected during preparation also ends on the station's second stream.
		play(station("jak", "Jak", "/stream/bad.mp3", "/stream/ok2.mp3"));
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));
		assertTrue(last().contains("/stream/ok2.mp3"));

		// With an AAC-format first stream, the last URL given to a MediaPlayer is the NATIVE_HTTP
		// mp3.
		play(station("gen1", "Gen1 FM", "/stream/gen1.aac", "/stream/gen1.mp3"));
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));
		assertTrue(last().contains("/stream/gen1.mp3"));

		// ok3 plays without error. After doStopPlayback no further stream is tried, so exactly one
		// new URL is recorded.
		int n = urls.size();
		play(station("gen2", "Gen2", "/stream/ok3.mp3", "/stream/ok4.mp3"));
		idle(4000);
		binder.doStopPlayback();
		idle(4000);
		assertEquals(n + 1, urls.size());
		assertFalse(MusicPlayer.IsPlaying());
	}

	@Test
	public void clientBindingMidSongGetsTheLastSong() throws Exception {
		play(station("gen1", "Gen1 FM", "/stream/gen1.mp3"));
		assertTrue(AppHarness.waitTimed(() -> events.has("song:gen1-")));
		// The last song in musicMetaHistory has been announced, and its cover is fetched into the
		// cache.
		Song last = h.service.musicMetaHistory.getLast();
		assertTrue(events.has("song:" + last.songId));
		assertTrue(AppHarness.waitTimed(() -> RadioactiveCacheManager.IsFileExistFromUrl(last.cover_url)));
		Recorder late = new Recorder();
		// A client that connects mid-song immediately receives the current station's start event
		// and the last song.
		connect(late);
		assertTrue(late.has("start:gen1"));
		assertTrue(late.has("song:" + last.songId));
	}

	@Test
	public void callsAndFocusLossStopPlaybackAndTheEndResumesOnce() throws Exception {
		playGen1();
		TelephonyManager tm = (TelephonyManager) h.service.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call stops playback, and returning to idle resumes it. After the user stops
		// playback, a later idle state does not restart it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(AppHarness.waitTimed(() -> !MusicPlayer.IsPlaying()));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));
		binder.doStopPlayback();
		idle(500);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(1000);
		assertFalse(MusicPlayer.IsPlaying());

		playGen1();
		// An outgoing call also stops playback. The broadcast that turns airplane mode off resumes
		// it.
		h.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		assertTrue(AppHarness.waitTimed(() -> !MusicPlayer.IsPlaying()));
		h.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));

		AudioManager am = (AudioManager) h.service.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		// A transient focus loss leaves playback running, while a permanent loss stops it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle(1000);
		assertTrue(MusicPlayer.IsPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(AppHarness.waitTimed(() -> !MusicPlayer.IsPlaying()));
	}

	@Test
	public void stopTimerIdleShutdownAndQuit() throws Exception {
		playGen1();
		idle(500);
		assertFalse(shadowOf(h.service).isStoppedBySelf());
		// Deactivating cancels the timer, so playback outlives the 5 s. Re-armed, it is still
		// playing at 4500 ms and stopped by 5500 ms.
		binder.activateStopPlaybackTimer(5000);
		binder.deactivateStopPlaybackTimer();
		idle(6000);
		assertTrue(MusicPlayer.IsPlaying());
		binder.activateStopPlaybackTimer(5000);
		idle(4500);
		assertTrue(MusicPlayer.IsPlaying());
		idle(1000);
		assertFalse(MusicPlayer.IsPlaying());
		assertTrue(events.has("stop"));

		playGen1();
		conn.unbind();
		// With no client bound and the last callback time moved over a minute back, the service
		// still does not stop itself while music plays. It stops itself only after playback ends.
		h.service.testMusicStatusRunnable.last_time_callback_connected -= 61000;
		idle(500);
		assertFalse(shadowOf(h.service).isStoppedBySelf());
		binder.doStopPlayback();
		idle(500);
		assertTrue(shadowOf(h.service).isStoppedBySelf());
		// onDestroy unregisters the phone state listener.
		h.service.onDestroy();
		TelephonyManager tm = (TelephonyManager) h.service.getSystemService(Context.TELEPHONY_SERVICE);
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());

		// doQuit kills the app's own process.
		binder.doQuit();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void downloadsReportCompletionAndPingsDoNot() throws Exception {
		String cover = base + "/covers/dl.png", missing = base + "/covers/missing.txt";
		// Downloads are started through the connection. The completion callback's flag is false
		// for the saved cover and true for the missing file.
		conn.doDownloadAndStoreToCache(cover, false);
		conn.doDownloadAndStoreToCache(missing, false);
		binder.doPingUrl(base + "/ping/p1");
		assertTrue(AppHarness.waitTimed(() -> events.has("dl:" + cover + ":false") && events.has("dl:" + missing + ":true")));
		assertTrue(new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(cover)).length() > 0);
		assertFalse(RadioactiveCacheManager.IsFileExistFromUrl(missing));
		assertTrue(AppHarness.waitTimed(() -> AppHarness.backend.requests().contains("/ping/p1")));
		idle(500);
		// A ping only reaches the backend and never produces a download callback.
		assertFalse(events.has("dl:" + base + "/ping/p1"));
	}

	@Test
	public void audioFilesPlayQueueAndStepByMode() throws Exception {
		// The true flag starts a fresh list with f1. The false flag adds f2 to that list and plays
		// it. The queued f3 is appended, and the entry without a url is ignored. The result is f1,
		// f2, f3 with index 1.
		binder.doStartPlaybackWithAudioFile(file("f1"), true, "NoRepeat");
		assertTrue(AppHarness.waitTimed(() -> MusicPlayer.IsPlaying() && events.has("start:null")));
		binder.doStartPlaybackWithAudioFile(file("f2"), false, null);
		assertTrue(AppHarness.waitTimed(() -> last().endsWith("/media/f2.mp3") && MusicPlayer.IsPlaying()));
		binder.doQueueAudioFileForPlayback(file("f3"));
		binder.doQueueAudioFileForPlayback("{\"id\":\"none\"}");
		assertEquals(3, MusicPlayer.GetStatus().getAudioFilesPlaylist().length);
		assertEquals(1, MusicPlayer.GetStatus().getSelectedAudioFileIndexInPlaylist());

		// Index 2 points at f2 in the list as passed. The url-less entry is then dropped, leaving
		// three files.
		binder.doStartPlaybackWithAudioFilesList("[" + file("f1") + ",{\"id\":\"none\"}," + file("f2") + "," + file("f3") + "]", 2, "RepeatPlaylist");
		assertTrue(AppHarness.waitTimed(() -> last().endsWith("/media/f2.mp3") && MusicPlayer.IsPlaying()));
		assertEquals(3, MusicPlayer.GetStatus().getAudioFilesPlaylist().length);
		// RepeatPlaylist wraps in both directions: next from f3 goes to f1, and previous from f1
		// goes back to f3.
		step(true, "f3");
		step(true, "f1");
		step(false, "f3");
		binder.doSetAudioFilePlaybackMode("RepeatSong");
		// Under RepeatSong, "next" replays f3.
		step(true, "f3");
		binder.doSetAudioFilePlaybackMode("NoRepeat");
		int n = urls.size();
		// Under NoRepeat at the last file, "next" starts nothing new, and no new URL is requested.
		binder.doStartPlaybackWithNextAudioFile();
		idle(2000);
		assertEquals(n, urls.size());
		assertFalse(MusicPlayer.IsPlaying());

		binder.doStartPlaybackWithSelectedAudioFile();
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));
		// The most recently created MediaPlayer is the one playing the selected file, f3.
		MediaPlayer mp = players.get(players.size() - 1);
		binder.doPauseAudioFilePlayback();
		idle(500);
		// Pausing stops the underlying player, but MusicPlayer still reports playing. Pause is not
		// treated as stop.
		assertFalse(mp.isPlaying());
		assertTrue(MusicPlayer.IsPlaying());
		binder.doResumeAudioFilePlayback();
		assertTrue(mp.isPlaying());
	}

	@Test
	public void finishedOrFailingFileMovesOnExceptInRepeatCases() throws Exception {
		binder.doStartPlaybackWithAudioFilesList("[" + file("short1") + "," + file("bad1") + "," + file("f2") + "]", 0, "NoRepeat");
		// short1 ends after 2 s. bad1 then fails to prepare and is skipped, so f2 plays.
		assertTrue(AppHarness.waitTimed(() -> last().endsWith("/media/short1.mp3") && MusicPlayer.IsPlaying()));
		assertTrue(AppHarness.waitTimed(() -> last().endsWith("/media/f2.mp3") && MusicPlayer.IsPlaying()));

		// A single failing file under RepeatPlaylist is tried once, not retried in a loop.
		binder.doStartPlaybackWithAudioFile(file("bad2"), true, "RepeatPlaylist");
		idle(3000);
		assertFalse(MusicPlayer.IsPlaying());
		assertEquals(1, count("/media/bad2.mp3"));
		// Under RepeatSong, a failing first file does not advance to f4. Switching to
		// RepeatPlaylist and restarting the selected file moves on to f4.
		binder.doStartPlaybackWithAudioFilesList("[" + file("bad3") + "," + file("f4") + "]", 0, "RepeatSong");
		idle(3000);
		assertFalse(MusicPlayer.IsPlaying());
		assertEquals(0, count("/media/f4.mp3"));
		binder.doSetAudioFilePlaybackMode("RepeatPlaylist");
		binder.doStartPlaybackWithSelectedAudioFile();
		assertTrue(AppHarness.waitTimed(() -> last().endsWith("/media/f4.mp3") && MusicPlayer.IsPlaying()));
	}

	@Test
	public void sessionValuesAndDataUsageThroughTheBinder() throws Exception {
		binder.Session__setValue("k", "v");
		// A value set through one connection is visible through a new one.
		assertEquals("v", connect(new Recorder()).getBinder().Session__getValue("k"));
		binder.Session__reset();
		assertNull(binder.Session__getValue("k"));

		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The stored day, week and month match today in GMT, with the month stored one-based, so
		// the counts 5, 7 and 9 are kept.
		DataUsage usage = restartWithCounter(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.WEEK_OF_YEAR), c.get(Calendar.MONTH) + 1);
		assertEquals("stream", usage.type);
		assertEquals(5, usage.bytesToday);
		assertEquals(7, usage.bytesThisWeek);
		assertEquals(9, usage.bytesThisMonth);
		// Only the stored month now differs by one. The day and month totals reset to 0, while the
		// week total of 7 survives.
		usage = restartWithCounter(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.WEEK_OF_YEAR), c.get(Calendar.MONTH));
		assertEquals(0, usage.bytesToday);
		assertEquals(7, usage.bytesThisWeek);
		assertEquals(0, usage.bytesThisMonth);
	}

	private DataUsage restartWithCounter(int day, int week, int month) throws Exception {
		// Writes the counter state straight into the "datacounter" preferences, then clears
		// DataCounter's static sharedInstance by reflection. The rebind then builds a new counter
		// that reads these values.
		h.app.getSharedPreferences("datacounter", Context.MODE_PRIVATE).edit().putInt("date.day", day).putInt("date.week", week)
				.putInt("date.month", month).putLong("bytes.stream.day", 5).putLong("bytes.stream.week", 7).putLong("bytes.stream.month", 9).commit();
		Field counter = DataCounter.class.getDeclaredField("sharedInstance");
		counter.setAccessible(true);
		counter.set(null, null);
		h.bindService();
		return connect(new Recorder()).getBinder().DataCounter__getDataUsage("stream");
	}

	private String notificationText() {
		// String.valueOf turns missing text into "null" instead of throwing.
		return String.valueOf(shadowOf(h.service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private void step(boolean next, String expected) throws Exception {
		if (next) binder.doStartPlaybackWithNextAudioFile(); else binder.doStartPlaybackWithPreviousAudioFile();
		assertTrue(AppHarness.waitTimed(() -> last().endsWith("/media/" + expected + ".mp3") && MusicPlayer.IsPlaying()));
	}

	private String file(String id) throws Exception {
		return new JSONObject().put("id", id).put("title", id).put("url", base + "/media/" + id + ".mp3").toString();
	}

	private Station station(String id, String name, String... paths) throws Exception {
		JSONArray streams = new JSONArray();
		for (String p : paths)
			streams.put(new JSONObject().put("url", base + p).put("format", p.endsWith(".aac") ? "AAC" : "NATIVE_HTTP"));
		return new Station(new JSONObject().put("id", id).put("name", name).put("streams", streams));
	}

	private void playGen1() throws Exception {
		play(station("gen1", "Gen1 FM", "/stream/gen1.mp3"));
		assertTrue(AppHarness.waitTimed(MusicPlayer::IsPlaying));
	}

	private void play(Station s) throws Exception {
		// The Station travels to the binder as serialized bytes. The short idle lets the service
		// act on it before the test asserts.
		binder.doStartPlaybackWithStation(MiscUtils.objectToBytes(s));
		idle(200);
	}

	private RadioactiveServiceConnection connect(Recorder r) {
		RadioactiveServiceConnection c = new RadioactiveServiceConnection(h.app);
		c.registerListener(r);
		c.bind();
		// The 100 ms idle delivers the callbacks sent on connect, such as the replayed start and
		// song, before the Recorder is checked.
		assertTrue(AppHarness.waitFor(c::isConnected));
		idle(100);
		return c;
	}

	private String last() {
		return urls.isEmpty() ? "" : urls.get(urls.size() - 1);
	}

	private long count(String path) {
		return new ArrayList<String>(urls).stream().filter(u -> u.endsWith(path)).count();
	}

	/**
	 * Advances the looper in 100 ms slices, with a brief real sleep so background threads can
	 * progress. Partial slices round up: 150 ms runs two slices, 200 ms in all. An interrupt ends
	 * the wait early.
	 */
	private static void idle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			AppHarness.idleFor(100);
			try { Thread.sleep(5); } catch (InterruptedException e) { return; }
		}
	}

	static class Recorder implements RadioactiveServiceConnection.Listener {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * Matches by prefix, because events such as "song:" carry ids that are not known in
		 * advance.
		 */
		boolean has(String prefix) {
			return new ArrayList<String>(seen).stream().anyMatch(s -> s.startsWith(prefix));
		}

		public void RadioactiveService__onServiceConnected() {}
		public void RadioactiveService__onServiceDisconnected() {}
		public void RadioactiveService__onStartPlayback(Station s) { seen.add("start:" + (s == null ? null : s.id)); }
		public void RadioactiveService__onStopPlayback() { seen.add("stop"); }
		public void RadioactiveService__onStationChanged(Station s) {}
		public void RadioactiveService__onSongUpdate(Song s) { seen.add("song:" + (s == null ? null : s.songId)); }
		public void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult ad) {}
		public void RadioactiveService__onFileDownloadOperationCompleted(String url, boolean err) { seen.add("dl:" + url + ":" + err); }
		public void RadioactiveService__onCriticalError(String name) {}
	}
}
