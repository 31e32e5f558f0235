/*
 * Holds one advert read from a JSON config entry, together with its local play count and last play
 * time, and writes it back under the same keys so the statistics survive a save and reload.
 * fromJSON builds an instance. updateFromReference merges a freshly delivered copy into an
 * existing instance while keeping the counts. canPlayForStation decides whether the ad may be
 * shown, from its expiry, its cached media and its station list. onPlayed updates the statistics
 * and reports to the owning manager, which is reached through the package fields managerKey and
 * manager.
 */
package sg.vallavio.ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

/**
 * One advert from the ads config, with its local play statistics. It is registered in an
 * AdsManager under a category key ("banners", "splash", "video", "audio"); its media kind is type().
 */
public class Ad implements IJSONifyableObject {

	public static boolean DEBUG = false;

	public enum AdType { image, video, audio }

	private static final String kJSON_id				= "id";
	private static final String kJSON_type			= "type";
	private static final String kJSON_url			= "url";
	private static final String kJSON_priority		= "priority";
	private static final String kJSON_stations		= "stations";
	private static final String kJSON_reportUrl		= "reportUrl";
	private static final String kJSON_clickUrl		= "clickUrl";
	private static final String kJSON_duration		= "duration";
	private static final String kJSON_expiry			= "expiry";
	private static final String kJSON_numTimePlayed	= "numTimePlayed";
	private static final String kJSON_timeLastPlayed	= "timeLastPlayed";

	/**
	 * Set only in the constructor; updateFromReference copies every config field except this one
	 * and the play statistics.
	 */
	public final String id;

	/**
	 * Package-visible so the manager can set them. onPlayed checks manager for null before
	 * reporting, but updateFromReference calls it directly, so it expects an ad that is already
	 * registered.
	 */
	String managerKey;
	AdsManager manager;

	private AdType type;
	private String url;
	private ResourceFile file;
	private int priority;
	// Empty means any station.
	private final List<String> stations = new ArrayList<String>();
	private String reportUrl;
	private String clickUrl;
	// Display time in ms.
	private long duration;
	// Epoch ms; 0 means never.
	private long expiry;

	private long numTimePlayed;
	private long timeLastPlayed;

	/**
	 * Private, so instances come only from fromJSON. The file is derived from the url here, and
	 * updateFromReference replaces both together, so the two stay paired.
	 */
	private Ad(String _id, AdType _type, String _url) {
		this.id = _id;
		this.type = _type;
		this.url = _url;
		this.file = new ResourceFile(_url, true);
	}

	// ================================================================================
	//
	// JSON
	//
	// ================================================================================

	/** Null when the ad has no id, no url or an unknown type. */
	public static Ad fromJSON(JSONObject json) {
		final String id = optString(json, kJSON_id);
		final String url = optString(json, kJSON_url);
		// optString turns both a missing and a blank value into null, so an ad whose id is "" is
		// rejected as well.
		if (id == null || url == null) return null;

		final Ad ad;
		try {
			// A missing type arrives as "", and valueOf throws IllegalArgumentException for it, as
			// it does for any name that does not match a constant exactly (for example "Image");
			// that exception is caught below and gives null.
			ad = new Ad(id, AdType.valueOf(json.optString(kJSON_type)), url);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// Absent or non-numeric priority falls back to 0.
		ad.priority = json.optInt(kJSON_priority, 0);
		final JSONArray json_stations = json.optJSONArray(kJSON_stations);
		if (json_stations != null) {
			for (int i = 0; i < json_stations.length(); i++) {
				// Entries are taken as text, so a numeric station id in the config becomes its
				// decimal string and is compared as a string in canPlayForStation.
				ad.stations.add(json_stations.optString(i));
			}
		}
		ad.reportUrl = optString(json, kJSON_reportUrl);
		ad.clickUrl = optString(json, kJSON_clickUrl);
		ad.duration = json.optLong(kJSON_duration, 0);
		ad.expiry = json.optLong(kJSON_expiry, 0);
		// The statistics are absent from a server config and so start at 0; they come back only
		// from JSON this class wrote with toJSON.
		ad.numTimePlayed = json.optLong(kJSON_numTimePlayed, 0);
		ad.timeLastPlayed = json.optLong(kJSON_timeLastPlayed, 0);
		return ad;
	}

	// Null for a missing or empty value.
	private static String optString(JSONObject json, String key) {
		String value = json.optString(key);
		return value.isEmpty() ? null : value;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject obj = JSONUtils.createJSONObject(this);
		try {
			obj.put(kJSON_id, this.id);
			// name() writes the same constant text that valueOf in fromJSON accepts, so the output
			// parses back into the same type.
			obj.put(kJSON_type, this.type.name());
			obj.put(kJSON_url, this.url);
			obj.put(kJSON_priority, this.priority);
			obj.put(kJSON_stations, new JSONArray(this.stations));
			// putOpt skips null values, so an ad without a report or click URL writes no such key,
			// and fromJSON reads it back as null again.
			obj.putOpt(kJSON_reportUrl, this.reportUrl);
			obj.putOpt(kJSON_clickUrl, this.clickUrl);
			obj.put(kJSON_duration, this.duration);
			obj.put(kJSON_expiry, this.expiry);
			obj.put(kJSON_numTimePlayed, this.numTimePlayed);
			obj.put(kJSON_timeLastPlayed, this.timeLastPlayed);
		} catch (JSONException e) {
			// Any keys put before the failure stay in obj, and that partial object is returned.
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Takes the config of a newly delivered copy of this ad and keeps the local play statistics. A
	 * changed media url hands the old file to the manager for deletion.
	 */
	public void updateFromReference(Ad ref) {
		// When the urls are equal as text, the existing file object is kept. When they differ, the
		// old file goes to the manager and the reference's file is taken over.
		if (!this.url.equals(ref.url)) {
			this.manager.markAdResourceForDeletion(this.file, true);
			this.url = ref.url;
			this.file = ref.file;
		}
		// numTimePlayed and timeLastPlayed are deliberately not copied, which is what lets play
		// counts outlive a config refresh.
		this.type = ref.type;
		this.priority = ref.priority;
		this.stations.clear();
		this.stations.addAll(ref.stations);
		this.reportUrl = ref.reportUrl;
		this.clickUrl = ref.clickUrl;
		this.duration = ref.duration;
		this.expiry = ref.expiry;
	}

	// ================================================================================
	//
	// Playing
	//
	// ================================================================================

	public boolean hasExpired() {
		// Example: with expiry 1000, the ad is still valid at time 1000 and expired from 1001 on.
		// An expiry of 0 or less never expires.
		return this.expiry > 0 && System.currentTimeMillis() > this.expiry;
	}

	public boolean canPlayForAnyStation() {
		return this.stations.isEmpty();
	}

	/** Not expired, media cached, and allowed for the station. A null station only matches unrestricted ads. */
	public boolean canPlayForStation(String stationIdOrNull) {
		// An ad whose media file does not exist yet is never playable, whatever its station list
		// says.
		if (hasExpired() || !this.file.exists()) return false;
		// Example: with stations ["a","b"], "a" gives true while "c" and null give false. With an
		// empty list, every station and null give true.
		return canPlayForAnyStation() || (stationIdOrNull != null && this.stations.contains(stationIdOrNull));
	}

	public void onPlayed() {
		this.numTimePlayed++;
		this.timeLastPlayed = System.currentTimeMillis();
		// Without a manager the statistics still change locally; only the report is skipped.
		if (this.manager != null) this.manager.report_played(this);
	}

	/**
	 * Only the count is reset; timeLastPlayed keeps its value.
	 */
	public void resetNumTimePlayed() {
		this.numTimePlayed = 0;
	}

	// ================================================================================
	//
	// Getters
	//
	// ================================================================================

	public AdType type() {
		return this.type;
	}

	public ResourceFile file() {
		return this.file;
	}

	public int priority() {
		return this.priority;
	}

	public long numTimePlayed() {
		return this.numTimePlayed;
	}

	public long timeLastPlayed() {
		return this.timeLastPlayed;
	}

	public long duration() {
		return this.duration;
	}

	public String clickUrl() {
		return this.clickUrl;
	}

	public String reportUrl() {
		return this.reportUrl;
	}

	@Override
	public String toString() {
		// Builds a new JSON object on every call, so it is as costly as toJSON.
		return toJSON().toString();
	}
}
