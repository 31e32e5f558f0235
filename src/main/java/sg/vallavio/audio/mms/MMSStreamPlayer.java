/*
 * A player class for MMS and MMSH streams; its constructor logs the URL and fails setup, so it
 * produces no audio.
 */
package sg.vallavio.audio.mms;

import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.AbstractMusicPlayer;
import sg.vallavio.audio.Station;

/**
 * MMS and MMSH streams need an MMS library, which this build does not ship: the player reports a
 * decoding error and never becomes ready, and the service goes on to the station's next stream.
 */
public class MMSStreamPlayer extends AbstractMusicPlayer {

	public MMSStreamPlayer(Station station, String streamUrl, long reportingCode, boolean bUserAction) {
		super(reportingCode);

		Log.e(RadioactiveApp.LOG_TAG, "No MMS decoder for " + streamUrl);
		// failSetup marks the player shut down and sends the forced-shutdown report before the
		// constructor returns.
		failSetup(RadioactiveApp.StringRes.Audio__errDecoding);
	}
}
