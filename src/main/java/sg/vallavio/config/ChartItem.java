/*
 * A chart entry: wraps one Song so it fits in ConfigItem lists.
 */
package sg.vallavio.config;

import sg.vallavio.audio.Song;

public class ChartItem extends ConfigItem {

	public final Song song;

	public ChartItem(Song _song) {
		this.song = _song;
	}
}
