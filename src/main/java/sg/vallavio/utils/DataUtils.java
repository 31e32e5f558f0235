package sg.vallavio.utils;

public final class DataUtils {

	private DataUtils() { }

	/**
	 * Numbers by their int value, numeric text parsed, booleans as 1/0; anything else (null
	 * included) gives 0.
	 */
	public static int getIntValue(Object value) {
		if (value instanceof Number) return ((Number) value).intValue();
		if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				try {
					return (int) Double.parseDouble(((String) value).trim());
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		}
		return 0;
	}

	/** The value as text; null gives "". */
	public static String getStringValue(Object value) {
		return (value == null) ? "" : String.valueOf(value);
	}
}
