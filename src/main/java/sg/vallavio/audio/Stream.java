/*
 * One stream URL of a station with its declared format.
 */
package sg.vallavio.audio;

import java.io.Serializable;

import org.json.JSONObject;

public class Stream implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Format {
		NATIVE_HTTP, AAC, OPUS, MMS, MMSH, UNKNOWN
	}

	public String url;
	public Format format;

	public Stream(JSONObject json) {
		this.url = json.isNull("url") ? null : json.optString("url");
		try {
			// A format that is missing or not spelled exactly as a constant, such as "aac" in
			// lower case, becomes UNKNOWN.
			this.format = Format.valueOf(json.optString("format"));
		} catch (IllegalArgumentException e) {
			this.format = Format.UNKNOWN;
		}
	}

	@Override
	public String toString() {
		return this.format + " " + this.url;
	}
}
