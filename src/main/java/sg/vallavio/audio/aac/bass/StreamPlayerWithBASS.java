/*
 * A player class for AAC and OPUS streams whose constructor fails at once, plus static hooks for
 * the BASS native library.
 */
package sg.vallavio.audio.aac.bass;

import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.Station;

/**
 * AAC and OPUS streams need the BASS decoder, which this build does not ship: the player reports
 * a decoding error and never becomes ready, and the service goes on to the station's next stream.
 */
public class StreamPlayerWithBASS extends AbstractMusicPlayer {

	/**
	 * Guarded by the class lock that the static synchronized methods take; once it is true, the
	 * library is not loaded again.
	 */
	private static boolean bLibraryLoaded = false;

	public static synchronized boolean LoadBASSLibrary() {
		if (!bLibraryLoaded) {
			try {
				System.loadLibrary("bass");
				bLibraryLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				Log.w(RadioactiveApp.LOG_TAG, "BASS library not available");
			}
		}
		return bLibraryLoaded;
	}

	public static synchronized void FreeResources() {
		// Nothing to free: no BASS stream is ever created here, and the VM cannot unload the
		// library once loaded.
	}

	public StreamPlayerWithBASS(Station station, String streamUrl, long reportingCode, boolean bUserAction) {
		super(reportingCode);

		Log.e(RadioactiveApp.LOG_TAG, "No BASS decoder for " + streamUrl);
		// Reported from inside the constructor, so the forced-shutdown event is sent before the
		// caller holds the new object.
		failSetup(RadioactiveApp.StringRes.Audio__errDecoding);
	}
}
