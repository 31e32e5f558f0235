/*
 * Tests how AdsManager picks the next ad, applies a new ads config, and deletes cached ad files
 * only after they have been marked for a while. The `ad` helper creates an empty file at the cache
 * path derived from each ad's URL before building its JSON, so every ad starts out as already
 * downloaded. `manager` wraps those ads under "ads" / "banners" and loads them through
 * AdsManager.fromJSON. Assertions then go through nextPlayableAd, deleteAd, __updateFromAdsConfig,
 * toJSON and checkAdResourceDeletionExpiry.
 */
package sg.vallavio.ads;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.vallavio.app.common.RadioactiveCacheManager;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
	/**
	 * The L on the last factor makes the final multiplication long: 24*60*60 = 86400 as int, times
	 * 1000L gives 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static String url(String id) {
		// The URL gives each ad its identity and, through RadioactiveCacheManager, its cache file
		// name; none of these tests fetch it.
		return "http://127.0.0.1:1/ads/" + id + ".png";
	}

	private static File cached(String id) throws Exception {
		// The parent directories must exist before createNewFile, which throws if they are
		// missing. On a second call for the same id it simply returns false, so calling `ad` twice
		// for one id is harmless.
		File file = new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url(id)));
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	/**
	 * Judging by the first test, an expiry of 0 never expires, and an ad with no stations plays on
	 * any station.
	 */
	private static JSONObject ad(String id, int priority, long plays, long lastPlayed, long expiry, String... stations) throws Exception {
		cached(id);
		return new JSONObject().put("id", id).put("type", "image").put("url", url(id)).put("priority", priority)
				.put("stations", new JSONArray(stations)).put("numTimePlayed", plays).put("timeLastPlayed", lastPlayed).put("expiry", expiry);
	}

	private static AdsManager manager(JSONObject... banners) throws Exception {
		return AdsManager.fromJSON(new JSONObject().put("ads", new JSONObject().put("banners", new JSONArray(banners))));
	}

	private static List<String> ids(AdsManager mgr) {
		List<String> ids = new ArrayList<String>();
		for (Ad ad : mgr.allAds()) ids.add(ad.id);
		return ids;
	}

	@Test
	public void nextPlayableAdRanksByStationPlaysPriorityAndLastPlay() throws Exception {
		long now = System.currentTimeMillis();
		// For station gen1, "gen2only" is filtered out by its station list and "expired" by its
		// expiry. Fewer plays ranks first (2 beats 3), then higher priority (5 beats 1). Among the
		// three 5-priority, 2-play ads, the earliest timeLastPlayed wins: 0, then now-1000, then
		// now. That gives higher, older, newer, fewer, any.
		AdsManager mgr = manager(ad("any", 1, 3, 0, 0), ad("gen2only", 9, 0, 0, 0, "gen2"), ad("fewer", 1, 2, 0, 0),
				ad("higher", 5, 2, 0, 0), ad("older", 5, 2, now - 1000, 0), ad("newer", 5, 2, now, 0), ad("expired", 9, 0, 0, now - 1));
		assertEquals("higher", mgr.nextPlayableAd("gen1", "banners").id);
		mgr.deleteAd("banners", mgr.nextPlayableAd("gen1", "banners"), false);
		assertEquals("older", mgr.nextPlayableAd("gen1", "banners").id);
		for (String id : new String[] { "older", "newer", "fewer", "any" }) {
			// The cast selects the String overload. A null station still skips "gen2only": the
			// loop drains the other ads, yet "gen2only" is still there at the end.
			Ad next = mgr.nextPlayableAd((String) null, "banners");
			assertEquals(id, next.id);
			mgr.deleteAd("banners", next, false);
		}
		assertNull(mgr.nextPlayableAd((String) null, "banners"));
		assertNull(mgr.nextPlayableAd("gen1", "banners"));
		assertEquals("gen2only", mgr.nextPlayableAd("gen2", "banners").id);
		// Once its cache file is gone, the ad is no longer playable, although it is still
		// configured.
		new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url("gen2only"))).delete();
		assertNull(mgr.nextPlayableAd("gen2", "banners"));
		// An ad type key with no entries yields null.
		assertNull(mgr.nextPlayableAd("gen2", "video"));
	}

	@Test
	public void configUpdateDropsRemovedAndExpiredAdsAndMarksOnlyUnusedFiles() throws Exception {
		long now = System.currentTimeMillis();
		// "twin" points at kept's URL, so its file is still in use after twin is dropped, and it
		// must not be marked for deletion.
		AdsManager mgr = manager(ad("kept", 1, 4, now, 0), ad("twin", 1, 4, now, 0).put("url", url("kept")), ad("removed", 1, 4, now, 0),
				ad("expiring", 1, 4, now, 0));
		// In this update "kept" keeps its 4 plays but takes the new priority 2. "removed" is
		// absent, and "expiring" arrives already expired, so both are dropped.
		mgr.__updateFromAdsConfig(new JSONObject().put("ads", new JSONObject().put("banners",
				new JSONArray().put(ad("kept", 2, 0, 0, 0)).put(ad("expiring", 1, 0, 0, now - 1)))));
		assertEquals(List.of("kept"), ids(mgr));
		assertEquals(4, mgr.allAds().get(0).numTimePlayed());
		assertEquals(2, mgr.allAds().get(0).priority());
		// Marked entries hold the ad URL in "filePath". Only the two URLs no remaining ad uses are
		// marked.
		JSONArray marked = mgr.toJSON().getJSONArray(AdsManager.kJSON_deletedResources);
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < marked.length(); i++) paths.add(marked.getJSONObject(i).getString("filePath"));
		assertEquals(2, paths.size());
		assertTrue(paths.containsAll(List.of(url("removed"), url("expiring"))));

		// This update adds a new ad. Afterwards every play count, kept's included, is 0, whereas
		// the first update, which only removed ads, kept kept's count of 4.
		mgr.__updateFromAdsConfig(new JSONObject().put("ads", new JSONObject().put("banners",
				new JSONArray().put(ad("kept", 2, 0, 0, 0)).put(ad("fresh", 1, 0, 0, 0)))));
		assertEquals(2, mgr.allAds().size());
		for (Ad ad : mgr.allAds()) assertEquals(0, ad.numTimePlayed());
	}

	@Test
	public void markedFilesSurviveReloadAndAreDeletedAfterSevenDays() throws Exception {
		long now = System.currentTimeMillis();
		// Two marks, one 8 days old and one 6 days old. The "ads" object is empty, so only the
		// deletion list is loaded.
		JSONObject saved = new JSONObject().put("ads", new JSONObject()).put(AdsManager.kJSON_deletedResources, new JSONArray()
				.put(new JSONObject().put("filePath", url("old")).put("isUrl", true).put("markDeletion", now - 8 * DAY))
				.put(new JSONObject().put("filePath", url("recent")).put("isUrl", true).put("markDeletion", now - 6 * DAY)));
		File old = cached("old"), recent = cached("recent");
		// Round-tripping through toJSON and a string shows the marks survive saving and reloading.
		AdsManager mgr = AdsManager.fromJSON(new JSONObject(AdsManager.fromJSON(saved).toJSON().toString()));
		// The 8-day mark is past the seven-day limit, so its file is deleted and the mark dropped.
		// The 6-day mark stays, with its original timestamp unchanged.
		mgr.checkAdResourceDeletionExpiry();
		assertFalse(old.exists());
		assertTrue(recent.exists());
		JSONArray marked = mgr.toJSON().getJSONArray(AdsManager.kJSON_deletedResources);
		assertEquals(1, marked.length());
		assertEquals(now - 6 * DAY, marked.getJSONObject(0).getLong("markDeletion"));
	}
}
