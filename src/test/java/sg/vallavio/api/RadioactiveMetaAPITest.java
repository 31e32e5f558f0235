/*
 * Tests RadioactiveMetaAPI.getMeta against the AppHarness backend. Each test counts backend
 * requests whose query ends with a given parameter suffix, and uses the counts to tell cache hits
 * from fetches. The cache is keyed by station, next count and previous count. It is dropped when
 * the entry's creationTime reaches TTL_MILLIS, when a different song is on air, or when a refresh
 * is forced. Failed responses are not cached. setUp clears the static cache so each test starts
 * empty.
 */
package sg.vallavio.api;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.pelvonia.AppHarness;
import sg.vallavio.app.common.RadioactivePrefs;

@RunWith(RobolectricTestRunner.class)
public class RadioactiveMetaAPITest {
	@Before
	public void setUp() throws Exception {
		AppHarness.start();
		// cachedMetaByApiUrl is static, so entries would otherwise leak from one test into the
		// next.
		RadioactiveMetaAPI.cachedMetaByApiUrl.clear();
	}

	private static int requests(String query) {
		int n = 0;
		// Counts are compared against a baseline taken before the call, so only this call's
		// requests matter.
		for (String r : AppHarness.backend.requests()) if (r.startsWith("/index.php?") && r.endsWith(query)) n++;
		return n;
	}

	private static RadioactiveMeta meta(RadioactiveAPIResponse r) {
		assertEquals(200, r.status);
		return (RadioactiveMeta) r.payload;
	}

	@Test
	public void getMetaFetchesSongsThenServesTheCache() {
		int before = requests("&m=gen2&next=2&previous=1");
		RadioactiveMeta meta = meta(RadioactiveMetaAPI.getMeta(false, "gen2", null, 2, 1));
		assertEquals(before + 1, requests("&m=gen2&next=2&previous=1"));
		List<String> ids = Arrays.asList("gen2-1", "gen2-2", "gen2-3");
		int cur = ids.indexOf(meta.currentSong.songId);
		assertTrue(cur >= 0);
		assertNotNull(meta.currentSong.title);
		assertNotNull(meta.currentSong.artist);
		assertEquals(2, meta.nextSongs.size());
		// The backend cycles through three songs. Next songs follow cur modulo 3, and the previous
		// song is (cur+2)%3, which is cur-1. For example, cur=0 gives next gen2-2, gen2-3 and
		// previous gen2-3.
		assertEquals(ids.get((cur + 1) % 3), meta.nextSongs.get(0).songId);
		assertEquals(ids.get((cur + 2) % 3), meta.nextSongs.get(1).songId);
		assertEquals(1, meta.previousSongs.size());
		assertEquals(ids.get((cur + 2) % 3), meta.previousSongs.get(0).songId);

		RadioactiveAPIResponse[] heard = new RadioactiveAPIResponse[1];
		// Passing the current song's id counts as a cache hit. The listener has already received
		// the same response object when getMeta returns.
		RadioactiveAPIResponse cached = RadioactiveMetaAPI.getMeta(false, "gen2", meta.currentSong.songId, 2, 1, r -> heard[0] = r);
		assertSame(meta, meta(cached));
		assertSame(cached, heard[0]);
		assertTrue(RadioactiveMetaAPI.isMetaCached("gen2", null, 2, 1));
		assertEquals(before + 1, requests("&m=gen2&next=2&previous=1"));
	}

	@Test
	public void cacheDropsExpiredOrOtherSongAndKeepsFailures() throws Exception {
		String q = "&m=gen1&next=1&previous=2";
		int before = requests(q);
		RadioactiveMeta first = meta(RadioactiveMetaAPI.getMeta(false, "gen1", null, 1, 2));
		// A song id that is not on air forces a second fetch. The result replaces the cached
		// entry, which is why the next null-id call returns `other`.
		RadioactiveMeta other = meta(RadioactiveMetaAPI.getMeta(false, "gen1", "not-on-air", 1, 2));
		assertNotSame(first, other);
		assertEquals(before + 2, requests(q));

		// getField finds only public fields. Because the field is public, setLong can rewrite it
		// directly.
		Field created = RadioactiveMeta.class.getField("creationTime");
		created.setAccessible(true);
		// This moves the age to about TTL-5000 ms: still fresh, so the call returns the same
		// object. Subtracting 5000 more makes the age about TTL, which counts as expired.
		created.setLong(other, other.creationTime - RadioactiveMeta.TTL_MILLIS + 5000);
		assertSame(other, meta(RadioactiveMetaAPI.getMeta(false, "gen1", null, 1, 2)));
		created.setLong(other, other.creationTime - 5000);
		assertFalse(RadioactiveMetaAPI.isMetaCached("gen1", null, 1, 2));
		RadioactiveMeta fresh = meta(RadioactiveMetaAPI.getMeta(false, "gen1", null, 1, 2));
		assertNotSame(other, fresh);
		assertEquals(before + 3, requests(q));
		// The true flag refetches even though the entry is fresh.
		assertNotSame(fresh, meta(RadioactiveMetaAPI.getMeta(true, "gen1", null, 1, 2)));
		assertEquals(before + 4, requests(q));

		// The backend answers 404 for an unknown station. The response carries ERROR_HTTP and no
		// payload, and isMetaCached stays false.
		RadioactiveAPIResponse failed = RadioactiveMetaAPI.getMeta(false, "nope", null, 1, 2);
		assertEquals(404, failed.status);
		assertEquals(RadioactiveAPIResponse.ERROR_HTTP, failed.error);
		assertNull(failed.payload);
		assertFalse(RadioactiveMetaAPI.isMetaCached("nope", null, 1, 2));
	}

	@Test
	public void nullIdFallsBackToStoredThenDefaultStation() {
		RadioactivePrefs prefs = RadioactivePrefs.shared();
		// With a null station id, getMeta falls back to the last station saved in prefs.
		prefs.saveLastPlayedStationToPrefs(prefs.getStationOrDefault("jak"));
		assertTrue(meta(RadioactiveMetaAPI.getMeta(false, null, null, 3, 0)).currentSong.songId.startsWith("jak-"));
		// With previous=0 the query ends at "&next=3", so a zero previous count is left out of the
		// request.
		assertEquals(1, requests("&m=jak&next=3"));

		// Clearing the stored key makes the fallback land on the default station, gen1.
		prefs.setPrefsString("station.lastPlayed", null);
		assertTrue(meta(RadioactiveMetaAPI.getMeta(false, null, null, 3, 0)).currentSong.songId.startsWith("gen1-"));
		assertEquals(1, requests("&m=gen1&next=3"));
	}
}
