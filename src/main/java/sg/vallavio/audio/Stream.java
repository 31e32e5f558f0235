package sg.vallavio.audio;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class Stream implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Format {
		NATIVE_HTTP, AAC, OPUS, MMS, MMSH, UNKNOWN;

		public static Format fromString(String value) {
			if (value == null)
				return UNKNOWN;

			try {
				return Format.valueOf(value.trim().toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				return UNKNOWN;
			}
		}
	}

	public String url;
	public Format format;

	public Stream(JSONObject json) {
		this.url = json.isNull("url") ? null : json.optString("url");
		this.format = Format.fromString(json.isNull("format") ? null : json.optString("format"));
	}

	@Override
	public String toString() {
		return this.format + " " + this.url;
	}
}
