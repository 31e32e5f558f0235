/*
 * Immutable snapshot of a station's settings, read once in the constructor; each missing key falls
 * back to NO_ZONE, a null base URL or parsing off. RadioactiveActivity builds one per station
 * lookup and passes baseUrl and the four preroll/midroll zone ids to the service when parsing is
 * true.
 */
package sg.vallavio.adswizz;

import org.json.JSONObject;

/**
 * A station's AdsWizz settings, the "adswizz" object of its config: the afr base URL the zone id
 * is appended to, the zone ids (-1 when missing) and whether stream metadata is parsed for ads.
 */
public class Adswizz {

	public static final int NO_ZONE = -1;

	public final String baseUrl;
	public final int prerollZoneIdForImage;
	public final int midrollZoneIdForImage;
	public final int prerollZoneIdForText;
	public final int midrollZoneIdForText;
	public final int splashVideoZoneId;
	public final int songCompanionZoneId;
	public final boolean parsing;

	public Adswizz(JSONObject json) {
		// With null as the fallback, an absent key gives null rather than "".
		this.baseUrl = json.optString("baseUrl", null);
		this.prerollZoneIdForImage = json.optInt("prerollZoneIdForImage", NO_ZONE);
		this.midrollZoneIdForImage = json.optInt("midrollZoneIdForImage", NO_ZONE);
		this.prerollZoneIdForText = json.optInt("prerollZoneIdForText", NO_ZONE);
		this.midrollZoneIdForText = json.optInt("midrollZoneIdForText", NO_ZONE);
		this.splashVideoZoneId = json.optInt("splashVideoZoneId", NO_ZONE);
		this.songCompanionZoneId = json.optInt("songCompanionZoneId", NO_ZONE);
		// Defaults to false, so in-stream parsing stays off unless the config sets it explicitly.
		this.parsing = json.optBoolean("parsing", false);
	}

	public int getSplashVideoZoneId() {
		return this.splashVideoZoneId;
	}

	public int getSongCompanionZoneId() {
		return this.songCompanionZoneId;
	}
}
