/*
 * Null-tolerant string checks and UTF-8 URL encoding helpers.
 */
package sg.vallavio.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class StringUtils {

	private static final String UTF8 = "UTF-8";

	private StringUtils() { }

	/** True when any of the values is null or empty: IsNullOrEmpty(artist, title) needs both set. */
	public static boolean IsNullOrEmpty(String... values) {
		// With no values at all the loop never runs and the result is false.
		for (String value : values) {
			if (value == null || value.length() == 0) return true;
		}
		return false;
	}

	public static String EmptyIfNull(String value) {
		return (value == null) ? "" : value;
	}

	/** UTF-8 form encoding; null gives "". */
	public static String URLEncode(String value) {
		try {
			// Form encoding: "a b&c" becomes "a+b%26c". UTF-8 is always supported, so the catch
			// does not run in practice.
			return URLEncoder.encode(EmptyIfNull(value), UTF8);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** UTF-8 decoding; text with a broken %-escape comes back unchanged. */
	public static String URLDecode(String value) {
		try {
			// Example: "a+b%26c" gives "a b&c", and "%zz" throws IllegalArgumentException, so it
			// comes back unchanged.
			return URLDecoder.decode(value, UTF8);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}
}
