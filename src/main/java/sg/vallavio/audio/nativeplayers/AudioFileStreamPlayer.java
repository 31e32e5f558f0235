/*
 * Drives one MediaPlayer through prepare, start, pause, resume and seek, and reports duration,
 * buffering, position and completion. The callbacks and the public controls share the instance
 * lock. Each callback first checks that it comes from the current MediaPlayer, so late events from
 * a released one are ignored. A runnable that reposts itself reports the position once a second
 * while playing.
 */
package sg.vallavio.audio.nativeplayers;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.AudioFileInformation;

/**
 * Plays one audio file through android.media.MediaPlayer. Paused, it stays ready, or the
 * service's poll would take the pause for a failure.
 */
public class AudioFileStreamPlayer extends AbstractMusicPlayer
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

	private static final long POSITION_UPDATE_INTERVAL_MILLIS = 1000;

	private final AudioFileInformation audioFileInfo;
	// The looper MediaPlayer delivers its callbacks on.
	private final Handler handler = new Handler(Looper.myLooper());
	/**
	 * A pause asked for before preparation finishes is recorded here and honoured in onPrepared.
	 */
	private boolean bPaused = false;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			reportCurrentPosition();
		}
	};

	public AudioFileStreamPlayer(AudioFileInformation audioFileInfo, long reportingCode, boolean bUserAction) {
		super(reportingCode);
		this.audioFileInfo = audioFileInfo;

		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnBufferingUpdateListener(this);
		prepare(audioFileInfo.getAudioFileUrl());
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mp != this.mediaPlayer)
			return;

		AudioCoreEventsManager.updateAudioTotalDuration(this.reportingCode, mp.getDuration());
		// A pause asked for while preparing keeps the file paused at its start.
		if (!this.bPaused) {
			mp.start();
			// The first position report runs on the next handler turn, and reportCurrentPosition
			// then reposts itself every second.
			this.handler.post(this.positionUpdater);
		}
		// Set even when paused, so the poll counts a file paused during preparation as playing.
		setReady();
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mp != this.mediaPlayer)
			return;

		this.handler.removeCallbacks(this.positionUpdater);
		// Reports the full duration as the final position, so progress ends at the end and not at
		// the last one-second sample.
		AudioCoreEventsManager.updateAudioCurrentPosition(this.reportingCode, mp.getDuration());
		// Stays ready until the service, told of the completion, stops this player for the next
		// file: a drop seen by its poll first would be taken for a failure and skip a file.
		AudioCoreEventsManager.reportAudioFilePlaybackCompleted(this.reportingCode, this.audioFileInfo);
	}

	@Override
	public synchronized void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mp == this.mediaPlayer)
			AudioCoreEventsManager.updateAudioBufferStatus(this.reportingCode, percent);
	}

	public synchronized void pause() {
		if (this.mediaPlayer == null || this.bPaused)
			return;

		this.bPaused = true;
		this.handler.removeCallbacks(this.positionUpdater);
		// Before preparation there is nothing to pause; onPrepared sees bPaused and does not
		// start.
		if (isReady())
			this.mediaPlayer.pause();

		AudioCoreEventsManager.reportAudioFilePlaybackPaused(this.reportingCode, this.audioFileInfo);
	}

	public synchronized void resume() {
		if (this.mediaPlayer == null || !this.bPaused)
			return;

		this.bPaused = false;
		if (isReady()) {
			this.mediaPlayer.start();
			this.handler.post(this.positionUpdater);
		}

		AudioCoreEventsManager.reportAudioFilePlaybackResumed(this.reportingCode, this.audioFileInfo);
	}

	/**
	 * Seeks to progress (ms).
	 */
	public synchronized void updateCurrentProgress(int progress) {
		// Seeks made before preparation are dropped, not queued.
		if (!isReady())
			return;

		this.mediaPlayer.seekTo(progress);
		AudioCoreEventsManager.updateAudioCurrentPosition(this.reportingCode, progress);
	}

	@Override
	protected void release() {
		super.release();
		// Stops the position loop; a run that is already queued also stops itself, because isReady
		// is false after super.release.
		this.handler.removeCallbacks(this.positionUpdater);
	}

	private synchronized void reportCurrentPosition() {
		// Returning without reposting is what ends the loop.
		if (!isReady() || this.bPaused)
			return;

		AudioCoreEventsManager.updateAudioCurrentPosition(this.reportingCode, this.mediaPlayer.getCurrentPosition());
		this.handler.postDelayed(this.positionUpdater, POSITION_UPDATE_INTERVAL_MILLIS);
	}
}
