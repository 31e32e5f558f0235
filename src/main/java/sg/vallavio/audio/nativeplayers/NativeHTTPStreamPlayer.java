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

/**
 * Plays a station stream through android.media.MediaPlayer. MediaPlayer gives no ICY metadata,
 * so while the stream plays the song on air is read from the meta API and reported when it
 * changes.
 */
public class NativeHTTPStreamPlayer extends AbstractMusicPlayer
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final long META_REFRESH_INTERVAL_MILLIS = 15000;

	private final Station station;
	private long startTimeMillis = 0;

	private ScheduledExecutorService metaExecutor = null;
	private String lastReportedSongId = null;

	public NativeHTTPStreamPlayer(Station station, String streamUrl, long reportingCode, boolean bUserAction) {
		super(reportingCode);
		this.station = station;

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
		this.startTimeMillis = SystemClock.elapsedRealtime();
		setReady();

		AudioCoreEventsManager.updateAudioBufferStatus(this.reportingCode, 100);
		AudioCoreEventsManager.reportAudioStreamStarted(this.reportingCode, this.station);
		startMetaUpdates();
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// A live stream has no end: the server closed the connection.
		if (mp == this.mediaPlayer)
			release();
	}

	@Override
	protected void release() {
		boolean bWasPlaying = isReady();
		super.release();
		if (this.metaExecutor != null) {
			this.metaExecutor.shutdownNow();
			this.metaExecutor = null;
		}

		if (bWasPlaying) {
			int seconds = (int) ((SystemClock.elapsedRealtime() - this.startTimeMillis) / 1000);
			AudioCoreEventsManager.reportAudioStreamStopped(this.reportingCode, this.station, seconds);
		}
	}

	private void startMetaUpdates() {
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

	/**
	 * Runs on the meta thread. Reports made after die carry a stale code and are dropped.
	 */
	private void fetchCurrentSong() {
		try {
			RadioactiveAPIResponse response = RadioactiveMetaAPI.getMeta(true, this.station.id, null, 0, 0);
			if (response == null || !(response.payload instanceof RadioactiveMeta))
				return;

			Song song = ((RadioactiveMeta) response.payload).currentSong;
			if (song == null || song.songId == null || song.songId.equals(this.lastReportedSongId))
				return;

			this.lastReportedSongId = song.songId;
			AudioCoreEventsManager.updateMetaData(this.reportingCode, song);
		} catch (RuntimeException e) {
			// A periodic task that throws is never run again.
			Log.w(RadioactiveApp.LOG_TAG, "Meta update failed for " + this.station.id, e);
		}
	}
}
