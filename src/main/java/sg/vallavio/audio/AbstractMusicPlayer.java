package sg.vallavio.audio;

/**
 * A player reports through AudioCoreEventsManager with the reporting code it was created with.
 * MusicPlayer.IsPlaying() is isNotShutdown() && isReady(); the service polls it and retries on a
 * drop it did not ask for, so a player whose stream fails or ends must turn one of them false.
 */
public abstract class AbstractMusicPlayer {

	protected final long reportingCode;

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
		if (!this.bShutdown)
			this.bReady = true;
	}

	protected void setShutdown() {
		this.bShutdown = true;
		this.bReady = false;
	}

	/**
	 * Stops and releases everything. Called after MusicPlayer has stopped events reporting, so the
	 * events this sends arrive as stale.
	 */
	public abstract void die(boolean bUserAction);
}
