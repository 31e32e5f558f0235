/*
 * Process-wide memo of drawables, filled by RadioactiveCacheManager.GetFileDrawable. It has no
 * size limit, entries stay until clearCache, and all access is synchronized on the class.
 */
package sg.vallavio.app.common;

import java.util.HashMap;
import java.util.Map;

import android.graphics.drawable.Drawable;

/**
 * Drawables decoded from cached files, keyed by absolute file path.
 */
public class RadioactiveDrawableCacheManager {

	private static final Map<String, Drawable> drawables = new HashMap<String, Drawable>();

	public static synchronized Drawable getDrawable(String path) {
		return drawables.get(path);
	}

	public static synchronized void putDrawable(String path, Drawable drawable) {
		drawables.put(path, drawable);
	}

	public static synchronized void clearCache() {
		drawables.clear();
	}
}
