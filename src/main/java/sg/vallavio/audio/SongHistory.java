/*
 * Keeps the most recent songs up to capacity and drops the oldest first; the methods are
 * synchronized, so adders and readers see a consistent list.
 */
package sg.vallavio.audio;

import java.util.LinkedList;

public class SongHistory {

	private final int capacity;
	private final LinkedList<Song> songs = new LinkedList<Song>();

	public SongHistory(int capacity) {
		// A capacity of 0 or less becomes 1.
		this.capacity = Math.max(1, capacity);
	}

	public synchronized void add(Song song) {
		if (song == null)
			return;

		this.songs.addLast(song);
		while (this.songs.size() > this.capacity)
			this.songs.removeFirst();
	}

	public synchronized Song getLast() {
		return this.songs.isEmpty() ? null : this.songs.getLast();
	}
}
