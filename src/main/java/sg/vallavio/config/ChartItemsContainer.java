/*
 * Builds a chart list from the charts API JSON by wrapping each element of "items" as a ChartItem
 * around a new Song.
 */
package sg.vallavio.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.audio.Song;

/**
 * A station's chart as the charts API answers it: {"items": [song, ...]}.
 */
public class ChartItemsContainer {

	public final List<ConfigItem> itemsList = new ArrayList<ConfigItem>();

	/** An answer without "items" gives an empty chart. */
	public static ChartItemsContainer fromJSON(JSONObject json) {
		final ChartItemsContainer container = new ChartItemsContainer();
		final JSONArray items = json.optJSONArray("items");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				// optJSONObject gives null for an element that is not an object, and that null
				// goes to the Song constructor unchanged.
				container.itemsList.add(new ChartItem(new Song(items.optJSONObject(i))));
			}
		}
		return container;
	}
}
