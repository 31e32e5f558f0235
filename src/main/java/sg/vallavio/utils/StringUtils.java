package sg.vallavio.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class StringUtils {

	private static final String UTF8 = "UTF-8";

	private StringUtils() { }

	/** True when any of the values is null or empty: IsNullOrEmpty(artist, title) needs both set. */
	public static boolean IsNullOrEmpty(String... values) {
		if (values == null) return true;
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
		if (value == null) return "";
		try {
			return URLEncoder.encode(value, UTF8);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** UTF-8 decoding; null gives "", and text with a broken %-escape comes back unchanged. */
	public static String URLDecode(String value) {
		if (value == null) return "";
		try {
			return URLDecoder.decode(value, UTF8);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return value;
		}
	}
}
