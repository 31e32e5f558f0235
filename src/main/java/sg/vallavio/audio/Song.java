/*
 * Holds one song parsed from JSON; each key that is absent or JSON null is left as a null field.
 */
package sg.vallavio.audio;

import java.io.Serializable;

import org.json.JSONObject;

public class Song implements Serializable {

	private static final long serialVersionUID = 1L;

	public String songId;
	public String title;
	public String artist;
	public String cover_url;

	public Song(JSONObject json) {
		this.songId = optString(json, "id");
		this.title = optString(json, "title");
		this.artist = optString(json, "artist");
		this.cover_url = optString(json, "cover_url");
	}

	private static String optString(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null, so neither becomes a string.
		return json.isNull(key) ? null : json.optString(key);
	}

	@Override
	public String toString() {
		return "Song[" + this.songId + "] " + this.artist + " - " + this.title;
	}
}
