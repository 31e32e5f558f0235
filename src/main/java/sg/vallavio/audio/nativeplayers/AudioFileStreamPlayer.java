package sg.vallavio.audio.nativeplayers;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.AudioFileInformation;

/**
 * Plays one audio file through android.media.MediaPlayer. Paused, it stays ready, or the
 * service's poll would take the pause for a failure.
 */
public class AudioFileStreamPlayer extends AbstractMusicPlayer
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {

	private static final long POSITION_UPDATE_INTERVAL_MILLIS = 1000;

	private final AudioFileInformation audioFileInfo;
	// The looper MediaPlayer delivers its callbacks on.
	private final Handler handler;
	private MediaPlayer mediaPlayer;
	private boolean bPrepared = false;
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
		this.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnBufferingUpdateListener(this);

		try {
			this.mediaPlayer.setDataSource(audioFileInfo.getAudioFileUrl());
			this.mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(RadioactiveApp.LOG_TAG, "Audio file setup failed: " + audioFileInfo, e);
			failSetup();
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mp != this.mediaPlayer)
			return;

		this.bPrepared = true;
		AudioCoreEventsManager.updateAudioTotalDuration(this.reportingCode, mp.getDuration());

		// A pause asked for while preparing keeps the file paused at its start.
		if (!this.bPaused) {
			try {
				mp.start();
			} catch (IllegalStateException e) {
				Log.e(RadioactiveApp.LOG_TAG, "Audio file start failed", e);
				failSetup();
				return;
			}
			schedulePositionUpdates();
		}
		setReady();
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != this.mediaPlayer)
			return true;

		Log.e(RadioactiveApp.LOG_TAG, "Audio file error what=" + what + " extra=" + extra + " " + this.audioFileInfo);

		// Once playing, the drop is seen by the service's poll, which moves to the next file;
		// before that the failure is reported as a setup error.
		if (this.bPrepared)
			release();
		else
			failSetup();

		return true;
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mp != this.mediaPlayer)
			return;

		this.handler.removeCallbacks(this.positionUpdater);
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
		if (this.bPrepared && this.mediaPlayer.isPlaying())
			this.mediaPlayer.pause();

		AudioCoreEventsManager.reportAudioFilePlaybackPaused(this.reportingCode, this.audioFileInfo);
	}

	public synchronized void resume() {
		if (this.mediaPlayer == null || !this.bPaused)
			return;

		this.bPaused = false;
		if (this.bPrepared) {
			this.mediaPlayer.start();
			schedulePositionUpdates();
		}

		AudioCoreEventsManager.reportAudioFilePlaybackResumed(this.reportingCode, this.audioFileInfo);
	}

	/**
	 * Seeks to progress (ms).
	 */
	public synchronized void updateCurrentProgress(int progress) {
		if (this.mediaPlayer == null || !this.bPrepared)
			return;

		this.mediaPlayer.seekTo(progress);
		AudioCoreEventsManager.updateAudioCurrentPosition(this.reportingCode, progress);
	}

	@Override
	public synchronized void die(boolean bUserAction) {
		release();
	}

	private synchronized void reportCurrentPosition() {
		if (this.mediaPlayer == null || !this.bPrepared || this.bPaused)
			return;

		AudioCoreEventsManager.updateAudioCurrentPosition(this.reportingCode, this.mediaPlayer.getCurrentPosition());
		this.handler.postDelayed(this.positionUpdater, POSITION_UPDATE_INTERVAL_MILLIS);
	}

	private void schedulePositionUpdates() {
		this.handler.removeCallbacks(this.positionUpdater);
		this.handler.post(this.positionUpdater);
	}

	private void failSetup() {
		release();
		AudioCoreEventsManager.forcedShutdownNotify(this.reportingCode, RadioactiveApp.StringRes.Audio_Native__errSetupPlayer);
	}

	private void release() {
		MediaPlayer mp = this.mediaPlayer;
		if (mp == null)
			return;

		this.mediaPlayer = null;
		setShutdown();
		this.handler.removeCallbacks(this.positionUpdater);

		try {
			if (this.bPrepared)
				mp.stop();
		} catch (IllegalStateException e) {
			Log.w(RadioactiveApp.LOG_TAG, "Audio file stop failed", e);
		}
		mp.release();
	}
}
