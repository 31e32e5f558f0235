/*
 * Holds the latest station, song and started flag that one client process has heard from the
 * service.
 */
package sg.vallavio.service;

import sg.vallavio.audio.Song;
import sg.vallavio.audio.Station;

/**
 * Client-side view of the service's playback state, kept by RadioactiveServiceConnection and
 * written only on the main thread.
 */
public class RadioactiveAudioStatus
{
	/**
	 * One instance per process, read directly by any screen.
	 */
	public static final RadioactiveAudioStatus shared = new RadioactiveAudioStatus();

	public Song currentMeta = null;
	public Station currentStation = null;
	public boolean bPlaybackStarted = false;
}
