/*
 * Recursively converts plain Java values into org.json trees, so nested arrays, collections and
 * maps become nested JSONArray and JSONObject values.
 */
package sg.vallavio.utils.json;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {

	private JSONUtils() { }

	/** The object a toJSON() implementation fills in; empty, owner adds every key itself. */
	public static JSONObject createJSONObject(Object owner) {
		return new JSONObject();
	}

	/**
	 * null becomes JSONObject.NULL, IJSONifyableObject its toJSON(), arrays and Collections a
	 * JSONArray, Maps a JSONObject keyed by String.valueOf(key); anything else is returned as is.
	 */
	public static Object toJSON(Object object) {
		if (object == null) return JSONObject.NULL;
		if (object instanceof IJSONifyableObject) return ((IJSONifyableObject) object).toJSON();
		// Object arrays are wrapped as a List so the Collection branch handles them; primitive
		// arrays such as int[] are not Object[] and are returned unchanged.
		if (object instanceof Object[]) object = Arrays.asList((Object[]) object);

		if (object instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) object) {
				array.put(toJSON(item));
			}
			return array;
		}

		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				try {
					// Keys with the same string form overwrite each other; for example, Integer 1
					// and String "1" both become "1". A put that throws drops only that entry.
					json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
				} catch (JSONException e) { }
			}
			return json;
		}

		// Strings, numbers and other values are passed through for org.json to handle as they are.
		return object;
	}
}
