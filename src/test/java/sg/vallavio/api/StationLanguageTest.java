/*
 * Checks that a station's language setting reaches both the stream URL given to the media player
 * and the VAST parameters from AdswizzParams. A create listener records every ShadowMediaPlayer,
 * and streamUrl picks the first data source under the backend's /stream/ path. A second test
 * checks that StationLanguage lookup is exact.
 */
package sg.vallavio.api;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import net.pelvonia.AppHarness;
import sg.vallavio.adswizz.AdswizzParams;
import sg.vallavio.utils.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class StationLanguageTest {
	/**
	 * Encoded as a whole because, as the assertion shows, the language fragment appears inside the
	 * URL-encoded awparams value.
	 */
	private static final String LANG_ID = StringUtils.URLEncode("&setLanguage=true&lan=[\"id\"]");

	private static String streamUrl(List<ShadowMediaPlayer> players) {
		for (ShadowMediaPlayer p : players) {
			// Players without a data source, or with sources outside /stream/, are skipped. The
			// result stays null until the stream starts.
			String url = p.getDataSource() != null ? AppHarness.url(p.getDataSource()) : null;
			if (url != null && url.startsWith(AppHarness.backend.base() + "/stream/")) return url;
		}
		return null;
	}

	@Test
	public void stationLanguageGoesIntoStreamAndVastParameters() throws Exception {
		AppHarness.startBackend();
		// A copy-on-write list, so players added by the create listener while streamUrl iterates
		// do not cause a ConcurrentModificationException.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AppHarness h = new AppHarness().bindService().launch();
		h.cancelFacebook();
		assertTrue(AppHarness.waitFor(() -> streamUrl(players) != null));
		String url = streamUrl(players);
		assertTrue(url, url.startsWith(AppHarness.backend.base() + "/stream/gen1.mp3?awparams="));
		assertTrue(url, url.contains(LANG_ID));

		// In VAST parameters only the JSON language array is encoded, and "&setLanguage=true&lan="
		// stays literal.
		assertTrue(AdswizzParams.getAdswizzParamsForVAST("jak", null).contains("&setLanguage=true&lan=" + StringUtils.URLEncode("[\"id\"]")));
		assertFalse(AdswizzParams.getAdswizzParamsForVAST("nope", null).contains("setLanguage"));
	}

	@Test
	public void languageLookupIsExactPerStation() {
		StationLanguage languages = new StationLanguage();
		assertEquals("[\"id\"]", languages.getStationLanguage("gen2").toString());
		// The lookup is case-sensitive, and a null id gives null.
		assertNull(languages.getStationLanguage("GEN2"));
		assertNull(languages.getStationLanguage(null));
	}
}
