/*
 * Reads a number stored as Object as an int.
 */
package sg.vallavio.utils;

public final class DataUtils {

	private DataUtils() { }

	public static int getIntValue(Object value) {
		return ((Number) value).intValue();
	}
}
