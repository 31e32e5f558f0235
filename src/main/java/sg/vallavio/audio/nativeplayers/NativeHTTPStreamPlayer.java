package sg.vallavio.audio.nativeplayers;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import sg.vallavio.api.RadioactiveAPIResponse;
import sg.vallavio.api.RadioactiveMeta;
import sg.vallavio.api.RadioactiveMetaAPI;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;
import sg.vallavio.utils.StringUtils;

/**
 * Plays a station stream through android.media.MediaPlayer. MediaPlayer gives no ICY metadata,
 * so while the stream plays the song on air is read from the meta API and reported when it
 * changes.
 */
public class NativeHTTPStreamPlayer extends AbstractMusicPlayer
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	private static final long META_REFRESH_INTERVAL_MILLIS = 15000;

	private final Station station;
	private MediaPlayer mediaPlayer;
	private long startTimeMillis = 0;

	private ScheduledExecutorService metaExecutor = null;
	private String lastReportedSongId = null;

	public NativeHTTPStreamPlayer(Station station, String streamUrl, long reportingCode, boolean bUserAction) {
		super(reportingCode);
		this.station = station;

		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnCompletionListener(this);

		try {
			this.mediaPlayer.setDataSource(streamUrl);
			this.mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(RadioactiveApp.LOG_TAG, "Stream setup failed: " + streamUrl, e);
			failSetup();
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mp != this.mediaPlayer)
			return;

		try {
			mp.start();
		} catch (IllegalStateException e) {
			Log.e(RadioactiveApp.LOG_TAG, "Stream start failed", e);
			failSetup();
			return;
		}

		this.startTimeMillis = SystemClock.elapsedRealtime();
		setReady();

		AudioCoreEventsManager.updateAudioBufferStatus(this.reportingCode, 100);
		AudioCoreEventsManager.reportAudioStreamStarted(this.reportingCode, this.station);
		startMetaUpdates();
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != this.mediaPlayer)
			return true;

		Log.e(RadioactiveApp.LOG_TAG, "Stream error what=" + what + " extra=" + extra);

		// Once playing, the drop is seen by the service's poll, which retries with the next
		// stream; before that the failure is reported as a setup error.
		if (isReady())
			release();
		else
			failSetup();

		return true;
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mp != this.mediaPlayer)
			return;

		// A live stream has no end: the server closed the connection.
		Log.w(RadioactiveApp.LOG_TAG, "Stream ended");
		release();
	}

	@Override
	public synchronized void die(boolean bUserAction) {
		release();
	}

	private void failSetup() {
		release();
		AudioCoreEventsManager.forcedShutdownNotify(this.reportingCode, RadioactiveApp.StringRes.Audio_Native__errSetupPlayer);
	}

	private void release() {
		MediaPlayer mp = this.mediaPlayer;
		if (mp == null)
			return;

		boolean bWasPlaying = isReady();
		this.mediaPlayer = null;
		setShutdown();
		stopMetaUpdates();

		try {
			if (bWasPlaying)
				mp.stop();
		} catch (IllegalStateException e) {
			Log.w(RadioactiveApp.LOG_TAG, "Stream stop failed", e);
		}
		mp.release();

		if (bWasPlaying) {
			int seconds = (int) ((SystemClock.elapsedRealtime() - this.startTimeMillis) / 1000);
			AudioCoreEventsManager.reportAudioStreamStopped(this.reportingCode, this.station, seconds);
		}
	}

	private void startMetaUpdates() {
		if (this.station == null || StringUtils.IsNullOrEmpty(this.station.id))
			return;

		this.metaExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "StreamMeta-" + station.id);
				thread.setDaemon(true);
				return thread;
			}
		});
		this.metaExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				fetchCurrentSong();
			}
		}, 0, META_REFRESH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
	}

	private void stopMetaUpdates() {
		if (this.metaExecutor != null) {
			this.metaExecutor.shutdownNow();
			this.metaExecutor = null;
		}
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
			if (song == null || StringUtils.IsNullOrEmpty(song.songId) || song.songId.equals(this.lastReportedSongId))
				return;

			this.lastReportedSongId = song.songId;
			AudioCoreEventsManager.updateMetaData(this.reportingCode, song);
		} catch (RuntimeException e) {
			// A periodic task that throws is never run again.
			Log.w(RadioactiveApp.LOG_TAG, "Meta update failed for " + this.station.id, e);
		}
	}
}
