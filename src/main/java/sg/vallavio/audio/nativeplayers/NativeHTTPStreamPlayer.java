/*
 * Starts playback once MediaPlayer is prepared, then runs two side tasks until release. One is a
 * poll on the service handler that every 15 seconds hands a meta API fetch to a single daemon
 * thread. The other is a daemon thread that reads ICY metadata over its own HTTP connection.
 * release tears both down and closes the ICY connection to unblock its reader. If the stream had
 * started, release also reports how long it played.
 */
package sg.vallavio.audio.nativeplayers;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import sg.vallavio.adswizz.AdswizzProcessor;
import sg.vallavio.api.RadioactiveAPIResponse;
import sg.vallavio.api.RadioactiveMeta;
import sg.vallavio.api.RadioactiveMetaAPI;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;

/**
 * Plays a station stream through android.media.MediaPlayer. MediaPlayer gives no ICY metadata,
 * so while the stream plays the song on air is read from the meta API and reported when it
 * changes, and the stream's ICY metadata is read on a connection of its own for the AdsWizz
 * ad markers.
 */
public class NativeHTTPStreamPlayer extends AbstractMusicPlayer
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final long META_REFRESH_INTERVAL_MILLIS = 15000;

	private final Station station;
	private final String streamUrl;
	/**
	 * volatile because it is set on the ICY thread and read by release on another thread.
	 */
	private volatile HttpURLConnection icyConnection = null;
	private long startTimeMillis = 0;

	private ExecutorService metaExecutor = null;
	/**
	 * Touched only from the single meta thread, so it needs no lock.
	 */
	private String lastReportedSongId = null;

	/** Posted on the service handler: each turn fetches the song on air off that thread. */
	private final Runnable metaPoll = new Runnable() {
		@Override
		public void run() {
			metaExecutor.execute(new Runnable() {
				@Override
				public void run() {
					fetchCurrentSong();
				}
			});
			// Reposts itself, so polling goes on until release removes it from the handler.
			MusicPlayer.serviceHandler.postDelayed(this, META_REFRESH_INTERVAL_MILLIS);
		}
	};

	public NativeHTTPStreamPlayer(Station station, String streamUrl, long reportingCode, boolean bUserAction) {
		super(reportingCode);
		this.station = station;
		this.streamUrl = streamUrl;

		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		prepare(streamUrl);
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mp != this.mediaPlayer)
			return;

		mp.start();
		// The start of the played time that release reports in whole seconds.
		this.startTimeMillis = SystemClock.elapsedRealtime();
		setReady();

		// No buffering listener is registered, so buffering is reported as full once playback
		// starts.
		AudioCoreEventsManager.updateAudioBufferStatus(this.reportingCode, 100);
		AudioCoreEventsManager.reportAudioStreamStarted(this.reportingCode, this.station);
		startMetaUpdates();
		Thread icyReader = new Thread(new Runnable() {
			@Override
			public void run() {
				readIcyMeta();
			}
		}, "IcyMeta-" + this.station.id);
		icyReader.setDaemon(true);
		icyReader.start();
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// A live stream has no end: the server closed the connection.
		if (mp == this.mediaPlayer)
			release();
	}

	@Override
	protected void release() {
		// Read before super.release clears bReady, so a player that never started reports no
		// stopped event.
		boolean bWasPlaying = isReady();
		super.release();
		if (this.metaExecutor != null) {
			MusicPlayer.serviceHandler.removeCallbacks(this.metaPoll);
			this.metaExecutor.shutdownNow();
			this.metaExecutor = null;
		}
		HttpURLConnection icy = this.icyConnection;
		if (icy != null)
			icy.disconnect();

		if (bWasPlaying) {
			// Truncates to whole seconds: 15999 ms played gives 15.
			int seconds = (int) ((SystemClock.elapsedRealtime() - this.startTimeMillis) / 1000);
			AudioCoreEventsManager.reportAudioStreamStopped(this.reportingCode, this.station, seconds);
		}
	}

	private void startMetaUpdates() {
		this.metaExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "StreamMeta-" + station.id);
				thread.setDaemon(true);
				return thread;
			}
		});
		// Runs the first turn at once on the calling thread; it submits the first fetch and
		// schedules the next turn in 15 seconds.
		this.metaPoll.run();
	}

	/**
	 * Runs on the meta thread. Reports made after die carry a stale code and are dropped.
	 */
	private void fetchCurrentSong() {
		try {
			RadioactiveAPIResponse response = RadioactiveMetaAPI.getMeta(true, this.station.id, null, 0, 0);
			if (response == null || !(response.payload instanceof RadioactiveMeta))
				return;

			Song song = ((RadioactiveMeta) response.payload).currentSong;
			// Only a change of song id is reported; a song without an id is never reported.
			if (song == null || song.songId == null || song.songId.equals(this.lastReportedSongId))
				return;

			this.lastReportedSongId = song.songId;
			AudioCoreEventsManager.updateMetaData(this.reportingCode, song);
		} catch (RuntimeException e) {
			// A failed fetch is only logged, and the next poll turn tries again.
			Log.w(RadioactiveApp.LOG_TAG, "Meta update failed for " + this.station.id, e);
		}
	}

	/**
	 * Runs on its own thread until the player is released: asks the stream for ICY metadata and
	 * hands each new text to the AdsWizz parser. After every icy-metaint bytes of audio comes a
	 * length byte (times 16), then that much metadata; length 0 means unchanged.
	 */
	private void readIcyMeta() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(this.streamUrl).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			this.icyConnection = connection;
			// Reading the header connects; a server that sends no icy-metaint gives 0, so the loop
			// is skipped and the connection is closed.
			int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
			DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			byte[] audio = new byte[metaInterval];
			byte[] meta = new byte[255 * 16];
			String lastMeta = "";
			// isNotShutdown is checked once per block; a reader blocked in readFully ends when
			// release disconnects and the read throws into the catch below.
			while (metaInterval > 0 && isNotShutdown()) {
				in.readFully(audio);
				// For example, a length byte of 3 means 48 bytes of metadata follow.
				int length = in.readUnsignedByte() * 16;
				if (length == 0)
					continue;
				in.readFully(meta, 0, length);
				// Null padding fills the block to a multiple of 16 and is stripped before the text
				// is compared.
				String text = new String(meta, 0, length, StandardCharsets.UTF_8).replace("\0", "").trim();
				// Only changed, non-empty text reaches the parser; a repeat of the same text is
				// skipped.
				if (!text.equals(lastMeta)) {
					lastMeta = text;
					if (!text.isEmpty())
						AdswizzProcessor.parseIcyMeta(text, this.reportingCode, MusicPlayer.serviceHandler);
				}
			}
		} catch (IOException e) {
			// The stream ended, or release() closed the connection.
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
