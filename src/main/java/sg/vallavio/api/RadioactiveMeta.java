/*
 * A snapshot stamped with its creation time; the caller fills the song fields, and hasExpired
 * reports the snapshot as stale TTL_MILLIS after creation.
 */
package sg.vallavio.api;

import java.util.ArrayList;
import java.util.List;

import sg.vallavio.audio.Song;

/** The song on air with the songs after and before it, as the meta API gave them. */
public class RadioactiveMeta {

	public static final long TTL_MILLIS = 30 * 1000;

	public final long creationTime;
	public Song currentSong;
	public final List<Song> nextSongs = new ArrayList<Song>();
	public final List<Song> previousSongs = new ArrayList<Song>();

	public RadioactiveMeta() {
		this.creationTime = System.currentTimeMillis();
	}

	public boolean hasExpired() {
		// Example: created at time t, it is still valid at t+29999 and expired from t+30000 on,
		// since the test is >=.
		return System.currentTimeMillis() - this.creationTime >= TTL_MILLIS;
	}
}
