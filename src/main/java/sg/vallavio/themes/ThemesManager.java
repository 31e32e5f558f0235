/*
 * Keeps one Theme object per name and the theme in use, which starts as the built-in default. A
 * station's JSON selects the current theme: an already unzipped theme becomes current at once.
 * Otherwise the default stays current while a single shared worker downloads, unzips and loads the
 * theme's strings. Each step reports to listeners on the main thread. When the work finishes, the
 * theme becomes current only if it is still the cached object for its name and still the requested
 * one. Lookups for texts, colours, sizes and images fall back to the default theme.
 */
package sg.vallavio.themes;

import android.content.Context;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.FileUtils;
import sg.vallavio.utils.StringUtils;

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

	/**
	 * Alpha of the disabled button image, out of 255, so about 43% opaque.
	 */
	private static final int DISABLED_ALPHA = 110;
	/**
	 * Opaque mid-grey; multiplying by it roughly halves each colour channel of the pressed image.
	 */
	private static final int PRESSED_FILTER_COLOR = 0xFF808080;

	// One worker for every manager, so two downloads never unzip into the same folder at once.
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ThemesManager");
		t.setDaemon(true);
		return t;
	});

	protected final Context context;
	/**
	 * Listener calls and the final theme switch are posted here, so currentTheme and
	 * requestedThemeName change only on the main thread.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());

	private final Theme defaultTheme;
	/**
	 * Cache by theme name; an entry is replaced when its URL changes.
	 */
	private final HashMap<String, Theme> themes = new HashMap<String, Theme>();
	private final ArrayList<IThemeListener> listeners = new ArrayList<IThemeListener>();

	/**
	 * Never null: it starts at, and falls back to, defaultTheme.
	 */
	private Theme currentTheme;
	// The theme the last station asked for; a download that finishes late only becomes current if it still matches.
	private String requestedThemeName = Theme.DEFAULT_THEME_ID;

	public ThemesManager(Context _context) {
		this.context = _context;
		this.defaultTheme = Theme.createDefaultTheme();
		this.currentTheme = this.defaultTheme;
	}

	public void registerListener(IThemeListener listener) {
		// A listener added twice is kept once; the check uses equals.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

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
			// Only the first key the iterator gives is used. With several entries, which one wins
			// depends on JSONObject's key order.
			if (keys.hasNext()) {
				name = keys.next();
				// optString gives "" for a missing value, which the check below treats like no
				// URL.
				url = themesJSON.optString(name);
			}
		}

		// Example: {"_": url} or {"dark": ""} both select the default theme, and a download still
		// running for another name will not become current.
		if (StringUtils.IsNullOrEmpty(name) || Theme.DEFAULT_THEME_ID.equals(name) || StringUtils.IsNullOrEmpty(url)) {
			this.requestedThemeName = Theme.DEFAULT_THEME_ID;
			this.currentTheme = this.defaultTheme;
			return;
		}

		this.requestedThemeName = name;
		Theme theme = this.themes.get(name);
		// A new URL replaces the cached object, so a late download for the old URL fails the
		// identity check when it finishes.
		if (theme == null || !url.equals(theme.getUrl_resource())) {
			theme = new Theme(name, url);
			this.themes.put(name, theme);
		}

		if (theme.isUnzipped()) {
			// Strings are loaded lazily, once per Theme object.
			if (theme.getStrings() == null) theme.initStringResourceFile();
			this.currentTheme = theme;
		} else {
			// The default stands in until the worker posts the finished theme.
			this.currentTheme = this.defaultTheme;
			prepareInBackground(theme);
		}
	}

	private void prepareInBackground(final Theme theme) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// The same theme can be queued twice; the single worker runs them in order, so the
				// second run finds it unzipped and only reloads the strings.
				if (!theme.isUnzipped()) {
					// 1 is a failed download; 0 and -1 a stored or cached zip.
					if (RadioactiveCacheManager.DownloadFile(theme.getUrl_resource(), true) > 0) {
						Log.e(RadioactiveApp.LOG_TAG, "Theme download failed: " + theme.getUrl_resource());
						return;
					}
					theme.setDownloaded(true);
					// Listeners hear of the download before the unzip starts, and always on the
					// main thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (IThemeListener listener : new ArrayList<IThemeListener>(listeners)) {
								listener.ThemesManager__onThemeDownloaded(theme);
							}
						}
					});

					if (!unzip(theme)) {
						Log.e(RadioactiveApp.LOG_TAG, "Theme unzip failed: " + theme.getUrl_resource());
						return;
					}
					theme.setUnzipped(true);
					// The zip is deleted only after a successful unzip, so a failed unzip leaves
					// it behind.
					theme.deleteZipFile();
				}
				// Runs on the worker, so the main thread never parses the strings file.
				theme.initStringResourceFile();
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (IThemeListener listener : new ArrayList<IThemeListener>(listeners)) {
							listener.ThemesManager__onThemeUnzipped(theme);
						}

						// The theme must still be the cached object for its name and the name the
						// last station requested. Otherwise it stays unzipped for later use but
						// does not become current.
						if (themes.get(theme.getName()) == theme && theme.getName().equals(requestedThemeName)) {
							currentTheme = theme;
							for (IThemeListener listener : new ArrayList<IThemeListener>(listeners)) {
								listener.ThemesManager__onThemeUpdated(theme);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * The zip holds the folder <theme name>/ and is unzipped into the cache directory, the folder's
	 * parent. A partly written folder is removed, because Theme takes an existing folder for a
	 * finished unzip.
	 */
	private static boolean unzip(Theme theme) {
		File target = new File(Theme.getThemePath(theme.getName()));
		File cacheDir = target.getParentFile();
		int numFiles = 0;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(theme.getUrl_resource())))) {
			// The separator is appended so that a sibling folder whose name only starts with the
			// cache folder's name does not pass the prefix test.
			String root = cacheDir.getCanonicalPath() + File.separator;
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(cacheDir, entry.getName());
				// Directory entries are skipped, and so is any entry whose resolved path falls
				// outside the cache directory.
				if (entry.isDirectory() || !out.getCanonicalPath().startsWith(root)) continue;
				// Parents are created here because directory entries are never written.
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					int n;
					// read returns -1 at the end of the current entry, which ends this inner loop.
					while ((n = zis.read(buffer)) > 0) {
						os.write(buffer, 0, n);
					}
				}
				numFiles++;
			}
		} catch (IOException e) {
			Log.e(RadioactiveApp.LOG_TAG, "Theme unzip error", e);
			// Counting zero files makes the check below remove whatever was written before the
			// error.
			numFiles = 0;
		}

		// A zip whose files do not land in <theme name>/ also fails, and the folder is removed.
		if (numFiles == 0 || !target.isDirectory()) {
			FileUtils.deleteDir(target);
			return false;
		}
		return true;
	}

	/** The key's attribute from the current theme, else from the default theme; null if neither has it. */
	private Object getAttribute(String key, String attribute) {
		Object value = getAttribute(this.currentTheme, key, attribute);
		// The default is not asked twice when it is already current.
		if (value == null && this.currentTheme != this.defaultTheme) {
			value = getAttribute(this.defaultTheme, key, attribute);
		}
		return value;
	}

	private static Object getAttribute(Theme theme, String key, String attribute) {
		JSONObject entry = theme.getStrings().optJSONObject(key);
		return entry == null ? null : entry.opt(attribute);
	}

	public String getText(String key) {
		Object text = getAttribute(key, kAttr_text);
		// A missing text gives "" rather than null.
		return text != null ? text.toString() : "";
	}

	/** Applies the key's colour and size, and its text only when the theme has one. */
	public void themeTextLabel(TextView label, String key) {
		if (label == null) return;

		Object color = getAttribute(key, kAttr_color);
		if (color != null) {
			// parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
			// IllegalArgumentException for a string it cannot read.
			label.setTextColor(Color.parseColor(color.toString()));
		}

		Object size = getAttribute(key, kAttr_size);
		// Only JSON numbers count; a size written as the string "14" is ignored.
		if (size instanceof Number) {
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((Number) size).floatValue());
		}

		Object text = getAttribute(key, kAttr_text);
		if (text != null) {
			label.setText(text.toString());
		}
	}

	/** The current theme's <name>.png, else the drawable resource called name, else null. */
	public Drawable getImageDrawable(String name) {
		// The default theme has no folder, so it goes straight to the resources.
		if (!this.currentTheme.isDefaultTheme) {
			File file = new File(Theme.getThemePath(this.currentTheme.getName()) + name + ".png");
			if (file.exists())
				return new BitmapDrawable(this.context.getResources(), file.getAbsolutePath());
		}
		// A result of 0 means no drawable has that name, and the method returns null.
		int resId = RadioactiveApp.shared.getDrawableIdForName(name);
		return resId == 0 ? null : this.context.getResources().getDrawable(resId, this.context.getTheme());
	}

	/** The image for every state, greyed and faded when disabled, darkened when pressed; null without image. */
	public Drawable getButtonDrawable(String name) {
		Drawable image = getImageDrawable(name);
		if (image == null) return null;

		ColorMatrix grey = new ColorMatrix();
		// Saturation 0 makes the image greyscale.
		grey.setSaturation(0);
		// Each state gets its own instance, and mutate gives it a private state, so the filters do
		// not spill onto the normal image or onto other users of the same resource.
		Drawable disabled = getImageDrawable(name).mutate();
		disabled.setColorFilter(new ColorMatrixColorFilter(grey));
		disabled.setAlpha(DISABLED_ALPHA);

		Drawable pressed = getImageDrawable(name).mutate();
		pressed.setColorFilter(new PorterDuffColorFilter(PRESSED_FILTER_COLOR, PorterDuff.Mode.MULTIPLY));

		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first matching state, so disabled wins over pressed, and the
		// empty set catches every other case. Example: a disabled, pressed button shows the grey
		// image.
		states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] {}, image);
		return states;
	}
}
