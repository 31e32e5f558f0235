package sg.vallavio.themes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactiveDrawableCacheManager;
import sg.vallavio.utils.FileUtils;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.http.HttpResponse;
import sg.vallavio.utils.http.HttpUtils;

/**
 * Holds the station themes by name and the one in use. Texts and images come from the current
 * theme, then from the default theme "_" (app assets and drawable resources). A theme that is not
 * on disk yet is downloaded and unzipped off the main thread; the default theme stands in until it
 * is ready.
 */
public class ThemesManager {

	public interface IThemeListener {
		void ThemesManager__onThemeDownloaded(Theme theme);
		void ThemesManager__onThemeUnzipped(Theme theme);
		void ThemesManager__onThemeUpdated(Theme theme);
	}

	private static final String kAttr_text	= "text";
	private static final String kAttr_color	= "color";
	private static final String kAttr_size	= "size";

	// Written after a successful unzip: a folder whose marker names another url is out of date.
	private static final String SOURCE_URL_FILE = ".source_url";

	private static final int DISABLED_ALPHA = 110;
	private static final int PRESSED_FILTER_COLOR = 0xFF808080;

	// One worker for every manager, so two downloads never unzip into the same folder at once.
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ThemesManager");
		t.setDaemon(true);
		return t;
	});

	protected final Context context;
	protected final Handler handler = new Handler(Looper.getMainLooper());

	private final Theme defaultTheme;
	private final HashMap<String, Theme> themes = new HashMap<String, Theme>();
	private final ArrayList<IThemeListener> listeners = new ArrayList<IThemeListener>();
	private final Set<Theme> themesBeingPrepared = Collections.newSetFromMap(new IdentityHashMap<Theme, Boolean>());

	private Theme currentTheme;
	// The theme the last station asked for; a download that finishes late only becomes current if it still matches.
	private String requestedThemeName = Theme.DEFAULT_THEME_ID;

	public ThemesManager(Context _context) {
		this.context = _context;
		this.defaultTheme = Theme.createDefaultTheme();
		this.themes.put(Theme.DEFAULT_THEME_ID, this.defaultTheme);
		this.currentTheme = this.defaultTheme;
	}

	// ================================================================================
	//
	// Listeners
	//
	// ================================================================================

	public void registerListener(IThemeListener listener) {
		if (listener != null && !this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void unregisterListener(IThemeListener listener) {
		this.listeners.remove(listener);
	}

	// ================================================================================
	//
	// Current theme
	//
	// ================================================================================

	public String getCurrentThemeName() {
		return this.currentTheme.getName();
	}

	/**
	 * themesJSON is a station's {themeName: zipUrl}. Null, "_" or an entry without url selects the
	 * default theme.
	 */
	public void setCurrentThemesWithJSON(JSONObject themesJSON) {
		String name = null;
		String url = null;
		if (themesJSON != null) {
			Iterator<String> keys = themesJSON.keys();
			if (keys.hasNext()) {
				name = keys.next();
				url = themesJSON.isNull(name) ? null : themesJSON.optString(name, null);
			}
		}

		if (StringUtils.IsNullOrEmpty(name) || Theme.DEFAULT_THEME_ID.equals(name) || StringUtils.IsNullOrEmpty(url)) {
			this.requestedThemeName = Theme.DEFAULT_THEME_ID;
			this.currentTheme = this.defaultTheme;
			return;
		}

		this.requestedThemeName = name;
		Theme theme = this.themes.get(name);
		if (theme == null || !url.equals(theme.getUrl_resource())) {
			theme = new Theme(name, url);
			if (theme.isUnzipped() && isFolderFromOtherUrl(theme)) {
				theme.setUnzipped(false);
				theme.setDownloaded(false);
			}
			this.themes.put(name, theme);
		}

		if (theme.isUnzipped()) {
			if (theme.getStrings() == null) theme.initStringResourceFile();
			this.currentTheme = theme;
		} else {
			this.currentTheme = this.defaultTheme;
			prepareInBackground(theme);
		}
	}

	private static boolean isFolderFromOtherUrl(Theme theme) {
		// A folder without marker was not unzipped here (e.g. shipped or copied in): it is trusted.
		File marker = new File(Theme.getThemePath(theme.getName()) + SOURCE_URL_FILE);
		if (!marker.exists()) return false;
		String sourceUrl = FileUtils.toString(marker);
		return sourceUrl == null || !sourceUrl.trim().equals(theme.getUrl_resource());
	}

	private void prepareInBackground(final Theme theme) {
		if (!this.themesBeingPrepared.add(theme)) return;

		worker.execute(new Runnable() {
			@Override
			public void run() {
				byte[] zip = null;
				if (!theme.isUnzipped()) {
					zip = readCachedZip(theme);
					if (zip == null) {
						HttpResponse response = HttpUtils.GET(theme.getUrl_resource(), false);
						if (response != null && response.status >= 200 && response.status < 300
								&& response.content != null && response.content.length > 0) {
							zip = response.content;
						} else {
							Log.e(RadioactiveApp.LOG_TAG, "Theme download failed (" + (response != null ? response.status : -1) + "): " + theme.getUrl_resource());
						}
					}
					if (zip == null) {
						finishPreparing(theme, false);
						return;
					}
					theme.setDownloaded(true);
					postDownloaded(theme);

					if (!unzip(zip, theme)) {
						Log.e(RadioactiveApp.LOG_TAG, "Theme unzip failed: " + theme.getUrl_resource());
						finishPreparing(theme, false);
						return;
					}
					theme.setUnzipped(true);
					// The zip has served its purpose once the folder exists.
					theme.deleteZipFile();
				}
				theme.initStringResourceFile();
				finishPreparing(theme, true);
			}
		});
	}

	private static byte[] readCachedZip(Theme theme) {
		if (!theme.isDownloaded() || !RadioactiveCacheManager.IsFileExistFromUrl(theme.getUrl_resource())) return null;
		try {
			return Files.readAllBytes(new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(theme.getUrl_resource())).toPath());
		} catch (Exception e) {
			return null;
		}
	}

	private void postDownloaded(final Theme theme) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				for (IThemeListener listener : new ArrayList<IThemeListener>(listeners)) {
					listener.ThemesManager__onThemeDownloaded(theme);
				}
			}
		});
	}

	private void finishPreparing(final Theme theme, final boolean unzipped) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				themesBeingPrepared.remove(theme);
				if (!unzipped) return;

				// A new folder may replace one whose images are still memoised.
				RadioactiveDrawableCacheManager.clearCache();
				for (IThemeListener listener : new ArrayList<IThemeListener>(listeners)) {
					listener.ThemesManager__onThemeUnzipped(theme);
				}

				if (themes.get(theme.getName()) == theme && theme.getName().equals(requestedThemeName)) {
					currentTheme = theme;
					for (IThemeListener listener : new ArrayList<IThemeListener>(listeners)) {
						listener.ThemesManager__onThemeUpdated(theme);
					}
				}
			}
		});
	}

	/**
	 * Unzips into a side folder first and moves it into place at the end, because Theme treats an
	 * existing folder as a finished unzip. A zip holding one top folder is unwrapped.
	 */
	private static boolean unzip(byte[] zip, Theme theme) {
		final File target = new File(Theme.getThemePath(theme.getName()));
		final File temp = new File(target.getParentFile(), target.getName() + ".part");
		FileUtils.deleteDir(temp);
		if (!temp.mkdirs()) return false;

		int numFiles = 0;
		ZipInputStream zis = null;
		try {
			final String root = temp.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new ByteArrayInputStream(zip));
			final byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(temp, entry.getName());
				if (!out.getCanonicalPath().startsWith(root)) continue;
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				copy(zis, new FileOutputStream(out), buffer);
				numFiles++;
			}
		} catch (IOException e) {
			Log.e(RadioactiveApp.LOG_TAG, "Theme unzip error", e);
			numFiles = 0;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}
		}

		File content = contentFolder(temp);
		boolean success = numFiles > 0;
		if (success) {
			try {
				Files.write(new File(content, SOURCE_URL_FILE).toPath(), theme.getUrl_resource().getBytes(StandardCharsets.UTF_8));
				FileUtils.deleteDir(target);
				success = content.renameTo(target);
			} catch (IOException e) {
				success = false;
			}
		}
		FileUtils.deleteDir(temp);
		return success;
	}

	private static File contentFolder(File folder) {
		if (new File(folder, Theme.STRING_RES_FILE).exists()) return folder;
		File single = null;
		File[] children = folder.listFiles();
		if (children == null) return folder;
		for (File child : children) {
			if (child.getName().startsWith("__MACOSX") || child.getName().startsWith(".")) continue;
			if (!child.isDirectory() || single != null) return folder;
			single = child;
		}
		return single != null ? single : folder;
	}

	private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	// ================================================================================
	//
	// Texts
	//
	// ================================================================================

	/** The key's attribute from the current theme, else from the default theme; null if neither has it. */
	private Object getAttribute(String key, String attribute) {
		if (key == null) return null;
		Object value = getAttribute(this.currentTheme, key, attribute);
		if (value == null && this.currentTheme != this.defaultTheme) {
			value = getAttribute(this.defaultTheme, key, attribute);
		}
		return value;
	}

	private static Object getAttribute(Theme theme, String key, String attribute) {
		JSONObject strings = theme.getStrings();
		if (strings == null) return null;
		JSONObject entry = strings.optJSONObject(key);
		if (entry == null || entry.isNull(attribute)) return null;
		return entry.opt(attribute);
	}

	public String getText(String key) {
		Object text = getAttribute(key, kAttr_text);
		return text != null ? text.toString() : "";
	}

	/** Applies the key's colour and size, and its text only when the theme has one. */
	public void themeTextLabel(TextView label, String key) {
		if (label == null) return;

		Object color = getAttribute(key, kAttr_color);
		if (color != null) {
			try {
				label.setTextColor(Color.parseColor(color.toString()));
			} catch (IllegalArgumentException e) {
				Log.w(RadioactiveApp.LOG_TAG, "Bad theme color for " + key + ": " + color);
			}
		}

		Object size = getAttribute(key, kAttr_size);
		if (size != null) {
			try {
				float sp = (size instanceof Number) ? ((Number) size).floatValue() : Float.parseFloat(size.toString());
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
			} catch (NumberFormatException e) {
				Log.w(RadioactiveApp.LOG_TAG, "Bad theme size for " + key + ": " + size);
			}
		}

		Object text = getAttribute(key, kAttr_text);
		if (text != null) {
			label.setText(text.toString());
		}
	}

	// ================================================================================
	//
	// Images
	//
	// ================================================================================

	/**
	 * The current theme's <name>.png, else the drawable resource called name, else null. Each call
	 * returns its own Drawable (views must not share one), built from the memoised image.
	 */
	public Drawable getImageDrawable(String name) {
		if (StringUtils.IsNullOrEmpty(name)) return null;

		final Theme theme = this.currentTheme;
		// Not an absolute path, so it never meets the cached-file entries.
		final String cacheKey = "theme:" + theme.getName() + "/" + name;
		Drawable image = RadioactiveDrawableCacheManager.getDrawable(cacheKey);
		if (image == null) {
			image = loadImage(theme, name);
			if (image == null) return null;
			RadioactiveDrawableCacheManager.putDrawable(cacheKey, image);
		}
		return copyOf(image);
	}

	private Drawable loadImage(Theme theme, String name) {
		final Resources res = this.context.getResources();
		if (!theme.isDefaultTheme && theme.isUnzipped()) {
			File file = new File(Theme.getThemePath(theme.getName()) + name + ".png");
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) return new BitmapDrawable(res, bitmap);
			}
		}
		int resId = RadioactiveApp.shared.getDrawableIdForName(name);
		if (resId == 0) return null;
		try {
			return res.getDrawable(resId, this.context.getTheme());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private Drawable copyOf(Drawable image) {
		Drawable.ConstantState state = image.getConstantState();
		return state != null ? state.newDrawable(this.context.getResources()).mutate() : image;
	}

	/** The image for every state, greyed and faded when disabled, darkened when pressed; null without image. */
	public Drawable getButtonDrawable(String name) {
		Drawable image = getImageDrawable(name);
		if (image == null) return null;

		ColorMatrix grey = new ColorMatrix();
		grey.setSaturation(0);
		Drawable disabled = copyOf(image);
		disabled.setColorFilter(new ColorMatrixColorFilter(grey));
		disabled.setAlpha(DISABLED_ALPHA);

		Drawable pressed = copyOf(image);
		pressed.setColorFilter(new PorterDuffColorFilter(PRESSED_FILTER_COLOR, PorterDuff.Mode.MULTIPLY));

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] {}, image);
		return states;
	}
}
