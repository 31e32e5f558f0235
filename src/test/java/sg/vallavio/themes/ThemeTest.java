/*
 * Tests ThemesManager and Theme. The default theme merges common and app-specific string entries
 * key by key. A station theme is downloaded as a zip into the cache, unzipped when set through
 * ThemesManager, and then read from its own strings. ThemesManager falls back to common strings
 * for keys the station theme lacks.
 */
package sg.vallavio.themes;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.pelvonia.AppHarness;
import sg.vallavio.app.common.RadioactiveCacheManager;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void defaultThemeMergesCommonAndAppStringsPerKey() throws Exception {
		ThemesManager themes = new ThemesManager(app);
		// Until a theme is set, the manager reports the default theme.
		assertEquals(Theme.DEFAULT_THEME_ID, themes.getCurrentThemeName());
		TextView label = new TextView(app);
		themes.themeTextLabel(label, "player_title_metaTrackTitle");
		assertEquals("Now playing", label.getText().toString());
		// The label key resolves to text and color from the default strings.
		assertEquals(0xFF666666, label.getCurrentTextColor());

		Theme theme = Theme.createDefaultTheme();
		assertTrue(theme.isDownloaded() && theme.isUnzipped());
		JSONObject strings = theme.getStrings();
		// The app entry overrides color and size but has no text, so the merge is per key, not per
		// field.
		JSONObject meta = strings.getJSONObject("player_metaTrackTitle");
		assertEquals("#0D47A1", meta.getString("color"));
		assertEquals(18, meta.getInt("size"));
		assertFalse(meta.has("text"));
		assertEquals("Now playing on {station}, the Gen1 app", strings.getJSONObject("share_fb_caption").getString("text"));
		assertEquals("Close", strings.getJSONObject("common_btn_close").getString("text"));
	}

	@Test
	public void stationThemeIsDownloadedUnzippedAndReadsItsOwnStrings() throws Exception {
		AppHarness.startBackend();
		String url = AppHarness.backend.base() + "/themes/jak.zip";
		// A theme lives in a cache subdirectory named by its id, and a null id gives an empty
		// path.
		assertEquals(RadioactiveCacheManager.CACHE_DIRECTORY + "jak/", Theme.getThemePath("jak"));
		assertEquals("", Theme.getThemePath(null));

		Theme missing = new Theme("jak", url);
		assertFalse(missing.isDownloaded() || missing.isUnzipped());
		// Before any download, initStringResourceFile leaves an empty JSON object, not null.
		missing.initStringResourceFile();
		assertEquals(0, missing.getStrings().length());

		// A 0 return followed by isDownloaded shows the zip is in the cache. Nothing is unzipped
		// until a theme is applied.
		assertEquals(0, RadioactiveCacheManager.DownloadFile(url, false));
		Theme zipped = new Theme("jak", url);
		assertTrue(zipped.isDownloaded());
		assertFalse(zipped.isUnzipped());

		ThemesManager themes = new ThemesManager(app);
		// Applying the station-to-zip map unzips and switches the theme in the background, so the
		// test waits on the current theme name.
		themes.setCurrentThemesWithJSON(new JSONObject().put("jak", url));
		assertTrue(AppHarness.waitFor(() -> "jak".equals(themes.getCurrentThemeName())));
		assertEquals("Pick a Jak station", themes.getText("player_selectStation"));
		// A key the station theme lacks still resolves through ThemesManager to the common string.
		// The Theme itself has no such key.
		assertEquals("Close", themes.getText("common_btn_close"));

		Theme unzipped = new Theme("jak", url);
		assertTrue(unzipped.isDownloaded() && unzipped.isUnzipped());
		unzipped.initStringResourceFile();
		JSONObject strings = unzipped.getStrings();
		assertEquals("Rocking to {title} by {artist} on Jak FM", strings.getJSONObject("share_message").getString("text"));
		assertEquals("#FFCC00", strings.getJSONObject("player_metaTrackTitle").getString("color"));
		assertFalse(strings.has("common_btn_close"));
	}
}
