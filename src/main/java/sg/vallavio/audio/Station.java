/*
 * Parses a station from JSON and keeps its playable streams with a cursor that rotates through
 * them. getStream and nextStream share the cursor under the instance lock, so a caller that moves
 * on after each failure cycles through every URL and then starts again.
 */
package sg.vallavio.audio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.utils.StringUtils;

public class Station implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	// {themeName: zipUrl}; JSONObject is not Serializable, and the service never needs it.
	public transient JSONObject theme;
	public final List<Stream> streams = new ArrayList<Stream>();
	private int currentStreamIndex = 0;

	public Station(JSONObject json) {
		this.id = json.isNull("id") ? null : json.optString("id");
		this.name = json.isNull("name") ? "" : json.optString("name");
		this.theme = json.optJSONObject("theme");

		JSONArray jsonStreams = json.optJSONArray("streams");
		if (jsonStreams != null) {
			for (int i = 0, len = jsonStreams.length(); i < len; i++) {
				JSONObject jsonStream = jsonStreams.optJSONObject(i);
				if (jsonStream == null)
					continue;

				Stream stream = new Stream(jsonStream);
				// Streams without a URL are dropped, so streams can end up empty.
				if (!StringUtils.IsNullOrEmpty(stream.url))
					this.streams.add(stream);
			}
		}
	}

	public synchronized Stream getStream() {
		if (this.streams.isEmpty())
			return null;

		// The modulo keeps the index valid even if streams changed size after the cursor last
		// moved; with three streams, index 2 followed by nextStream gives 0.
		return this.streams.get(this.currentStreamIndex % this.streams.size());
	}

	public synchronized void nextStream() {
		if (!this.streams.isEmpty())
			this.currentStreamIndex = (this.currentStreamIndex + 1) % this.streams.size();
	}

	@Override
	public String toString() {
		return "Station[" + this.id + "]";
	}
}
