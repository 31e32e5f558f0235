/*
 * Base for every player: it holds the two flags the service polls and the shared MediaPlayer setup
 * and teardown. prepare starts asynchronous preparation, and a subclass calls setReady once
 * playback starts. release is reached from an error, a failed setup or die; it clears both flags
 * and frees the MediaPlayer. failSetup adds a forced-shutdown report, so the service learns of a
 * failure that happens before the player ever became ready.
 */
package sg.vallavio.audio;

import android.media.MediaPlayer;
import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;

/**
 * A player reports through AudioCoreEventsManager with the reporting code it was created with.
 * MusicPlayer.IsPlaying() is isNotShutdown() && isReady(); the service polls it and retries on a
 * drop it did not ask for, so a player whose stream fails or ends must turn one of them false.
 */
public abstract class AbstractMusicPlayer implements MediaPlayer.OnErrorListener {

	protected final long reportingCode;
	// Set by the players that play through android.media.MediaPlayer.
	protected MediaPlayer mediaPlayer = null;

	/**
	 * volatile because the poll reads these from another thread without taking the lock.
	 */
	private volatile boolean bShutdown = false;
	private volatile boolean bReady = false;

	protected AbstractMusicPlayer(long reportingCode) {
		this.reportingCode = reportingCode;
	}

	public boolean isNotShutdown() {
		return !this.bShutdown;
	}

	public boolean isReady() {
		return this.bReady;
	}

	protected void setReady() {
		this.bReady = true;
	}

	protected void prepare(String url) {
		// Set before prepareAsync, so an error during preparation reaches onError.
		this.mediaPlayer.setOnErrorListener(this);
		try {
			this.mediaPlayer.setDataSource(url);
			this.mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(RadioactiveApp.LOG_TAG, "Player setup failed: " + url, e);
			failSetup(RadioactiveApp.StringRes.Audio_Native__errSetupPlayer);
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == this.mediaPlayer) {
			Log.e(RadioactiveApp.LOG_TAG, "Player error what=" + what + " extra=" + extra);
			// Once playing, the drop is seen by the service's poll, which moves on; before that
			// the failure is reported as a setup error.
			if (isReady())
				release();
			else
				failSetup(RadioactiveApp.StringRes.Audio_Native__errSetupPlayer);
		}
		// Returning true marks the error handled, so MediaPlayer does not also call its completion
		// listener.
		return true;
	}

	protected void failSetup(RadioactiveApp.StringRes error) {
		release();
		AudioCoreEventsManager.forcedShutdownNotify(this.reportingCode, error);
	}

	protected void release() {
		this.bShutdown = true;
		this.bReady = false;
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	/**
	 * Called after MusicPlayer has stopped events reporting, so the events this sends arrive as stale.
	 */
	public synchronized void die(boolean bUserAction) {
		release();
	}
}
