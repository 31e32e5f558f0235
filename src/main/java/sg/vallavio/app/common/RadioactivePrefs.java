/*
 * Holds the preferences and config-derived state that activities and the playback service share.
 * SharedPreferences are opened through getContext, which falls back to RadioactiveApp.shared when
 * there is no activity, so the application must be created first. All network work, both config
 * and charts, goes to one static single-thread executor, so requests run one at a time in
 * submission order. Results are applied in tasks posted to the instance's handler, which keeps the
 * public fields and the chart memo on that handler's thread.
 */
package sg.vallavio.app.common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import sg.vallavio.ads.Ad;
import sg.vallavio.api.RadioactiveAPIResponse;
import sg.vallavio.api.SocialProfileFacebook;
import sg.vallavio.audio.Station;
import sg.vallavio.config.ChartItemsContainer;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.XMLUtils;
import sg.vallavio.utils.http.HttpResponse;
import sg.vallavio.utils.http.HttpUtils;
import sg.vallavio.views.controllers.coupon.CouponManager;

/**
 * App preferences (file "<appName>_prefs"), the service preferences shared with the playback
 * service (file "<appName>_servicePrefs"), and the state loaded from the app config.
 */
public class RadioactivePrefs {

	/**
	 * Callback for API__loadCharts, always invoked from a task posted to the handler.
	 */
	public interface APIResponseListener {
		void onAPIResponse(Object result, RadioactiveAPIResponse response);
	}

	/** host[:port] of the config server. */
	public static String CONFIG_ENDPOINT = "config.vallavio.sg";
	/** host[:port] of the charts server. */
	public static String CHARTS_ENDPOINT = "charts.vallavio.sg";

	private static final String kPrefs__lastPlayedStationId = "station.lastPlayed";
	private static final String kPrefs__renrenUID 			= "renren.uid";
	/**
	 * Keys from this one down are stored in the service preference file rather than the app file.
	 */
	private static final String kServicePrefs__facebookUser = "facebook.user";
	private static final String kServicePrefs__adswizzUrlParams = "adswizz.urlparams";
	private static final String kServicePrefs__statsTags 	= "stats.tags";

	/**
	 * Static, so loads from every instance share one background thread and queue behind each
	 * other.
	 */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor();

	/**
	 * Set by a non-dummy constructor and null until the first one runs.
	 */
	protected static RadioactivePrefs sharedInstance = null;

	public static RadioactivePrefs shared() {
		return sharedInstance;
	}

	protected final Activity activity;
	protected final Handler handler;
	protected final boolean isDummy;

	/**
	 * loadAppConfig replaces these collections wholesale rather than editing them in place. The
	 * linked map keeps stations in the order the config lists them.
	 */
	public Map<String, Station> stationsById = new LinkedHashMap<String, Station>();
	public List<Station> stationsList = new ArrayList<Station>();
	public CouponManager couponMgr = null;
	public JSONObject more = null;
	/** The "AppConfig" object of the last loaded config. */
	public JSONObject appConfig = null;
	/** The whole legacy XML config. */
	public Document appConfigDocument = null;
	public int numConfigDownloads = 0;

	public boolean bIsMediaPlaying = false;
	public Ad currentSplashAdPlaying = null;

	private ProgressDialog sendingDataDialog = null;
	/**
	 * Written only inside handler posts, and read by API__loadCharts on its calling thread.
	 */
	private final Map<String, ChartItemsContainer> chartsByStationId = new HashMap<String, ChartItemsContainer>();

	/**
	 * @param _prefsFileName unused (callers pass null)
	 * @param _isDummy a dummy neither registers itself as the shared instance nor writes any
	 * preference
	 */
	protected RadioactivePrefs(Activity _activity, Handler _handler, String _prefsFileName, boolean _isDummy) {
		activity = _activity;
		handler = _handler;
		isDummy = _isDummy;

		// Prefs without an activity (the service's) only fill an empty slot, so in a single
		// process the activity's prefs stay shared.
		if (!isDummy && (activity != null || sharedInstance == null))
			sharedInstance = this;
	}

	/** A throwaway instance of the concrete class; subclasses return their own type. */
	public RadioactivePrefs createDummy() {
		// isDummy keeps the copy out of sharedInstance and turns putString into a no-op, but reads
		// still go to the real preference files.
		return new RadioactivePrefs(activity, handler, null, true);
	}

	// ================================================================================
	// Storage
	// ================================================================================

	protected Context getContext() {
		// An instance without an activity, such as the service's, uses the application as its
		// context.
		return activity != null ? activity : RadioactiveApp.shared;
	}

	protected SharedPreferences getAppPrefs() {
		// For example, app name "Foo" gives the file "Foo_prefs".
		return getContext().getSharedPreferences(RadioactiveApp.shared.getAppName() + "_prefs", Context.MODE_PRIVATE);
	}

	public SharedPreferences getServicePrefs() {
		return getServicePrefs(getContext());
	}

	@SuppressWarnings("deprecation")
	private static SharedPreferences getServicePrefs(Context context) {
		// MODE_MULTI_PROCESS makes the service process re-read what the app wrote.
		return context.getSharedPreferences(RadioactiveApp.shared.getAppName() + "_servicePrefs", Context.MODE_MULTI_PROCESS);
	}

	private void putString(SharedPreferences prefs, String key, String value) {
		if (isDummy) return;
		SharedPreferences.Editor e = prefs.edit();
		// A null value deletes the key, so later reads fall back to their default.
		if (value == null) e.remove(key); else e.putString(key, value);
		// commit writes synchronously, blocking the calling thread until the file is written.
		e.commit();
	}

	public void setPrefsString(String key, String value) {
		putString(getAppPrefs(), key, value);
	}

	public String getPrefsString(String key, String defaultValue) {
		return getAppPrefs().getString(key, defaultValue);
	}

	public void setRenRenUID(String uid) {
		setPrefsString(kPrefs__renrenUID, uid);
	}

	public void setAdswizzUrlParams(String params) {
		putString(getServicePrefs(), kServicePrefs__adswizzUrlParams, params);
	}

	/** Stored tags, else the single pair "app:<appName>". */
	public String getPlayerTags() {
		String tags = getServicePrefs().getString(kServicePrefs__statsTags, null);
		// An empty stored string counts as unset as well.
		return !StringUtils.IsNullOrEmpty(tags) ? tags : "app:" + RadioactiveApp.shared.getAppName();
	}

	/** Stores the profile's JSON where the playback service reads it. */
	public void setFacebookUser(SocialProfileFacebook user, Context context) {
		// user must be non-null; its JSON is stored as text and rebuilt by getFacebookUser.
		putString(getServicePrefs(context), kServicePrefs__facebookUser, user.json.toString());
	}

	public SocialProfileFacebook getFacebookUser() {
		return getFacebookUser(false);
	}

	/** @param bReload unused: the stored profile is always read */
	public SocialProfileFacebook getFacebookUser(boolean bReload) {
		String json = getServicePrefs().getString(kServicePrefs__facebookUser, null);
		try {
			// A stored value that does not parse as JSON or as a profile yields null rather than
			// an exception.
			return json != null ? new SocialProfileFacebook(new JSONObject(json)) : null;
		} catch (Exception e) {
			Log.w(RadioactiveApp.LOG_TAG, "Stored Facebook user is unreadable", e);
			return null;
		}
	}

	// ================================================================================
	// Stations
	// ================================================================================

	public void saveLastPlayedStationToPrefs(Station station) {
		// A null station is ignored, so the id stored earlier survives.
		if (station == null) return;
		setPrefsString(kPrefs__lastPlayedStationId, station.id);
	}

	public String getLastPlayedStationIdFromPrefs() {
		return getPrefsString(kPrefs__lastPlayedStationId, null);
	}

	/** @param bLastPlayedFirst unused: callers pass false and get the app's default */
	public String getDefaultStationId(boolean bLastPlayedFirst) {
		return RadioactiveApp.shared.getDefaultStationId();
	}

	/** The station with that id, else the last played one, else the app default; null if none is configured. */
	public Station getStationOrDefault(String stationIdOrNull) {
		// For example, if id "x" is unknown and the last played id "y" is configured, station y is
		// returned. A null id simply misses the map and falls through to the next step.
		Station station = stationsById.get(stationIdOrNull);
		if (station == null) station = stationsById.get(getLastPlayedStationIdFromPrefs());
		if (station == null) station = stationsById.get(RadioactiveApp.shared.getDefaultStationId());
		return station;
	}

	// ================================================================================
	// App config
	// ================================================================================

	private static String getConfigUrl() {
		RadioactiveApp app = RadioactiveApp.shared;
		// The client id and app name are percent-encoded before being added to the query.
		return "http://" + CONFIG_ENDPOINT + "/config.php?client=" + Uri.encode(app.getAppClientId())
				+ "&app=" + Uri.encode(app.getAppName())
				+ (app.useLegacyConfig() ? "&legacy=1" : "");
	}

	/**
	 * Fetches and parses the app config off the main thread. On success the fields are replaced
	 * and onLoaded runs, both on the handler's thread; on failure nothing is posted.
	 */
	public void loadAppConfig(final Runnable onLoaded) {
		// The URL is built on the calling thread, so it reflects the app's settings at the time of
		// the call.
		final String url = getConfigUrl();

		loader.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = HttpUtils.GET(url, false);
				// On failure the error is only logged: onLoaded never runs and the previous config
				// stays in place.
				if (response.status != 200) {
					Log.w(RadioactiveApp.LOG_TAG, "Config download failed (" + response.status + "): " + url);
					return;
				}

				final ParsedConfig config;
				try {
					// Parsing runs on the loader thread; only the finished result is handed to the
					// handler.
					config = new ParsedConfig(response.contentToString());
				} catch (Exception e) {
					Log.e(RadioactiveApp.LOG_TAG, "Invalid config: " + url, e);
					return;
				}

				// All fields are swapped in a single handler task, so code on that thread never
				// sees half of the old config and half of the new one.
				handler.post(new Runnable() {
					@Override
					public void run() {
						appConfigDocument = config.document;
						appConfig = config.appConfig;
						stationsList = config.stationsList;
						stationsById = config.stationsById;
						couponMgr = config.couponMgr;
						more = config.more;
						// onLoaded must be non-null; it runs only after the new fields are in
						// place.
						onLoaded.run();
					}
				});
			}
		});
	}

	/** The legacy XML config: <config><AppConfig><![CDATA[{..}]]></AppConfig>..</config>. */
	private static final class ParsedConfig {
		final Document document;
		final JSONObject appConfig;
		final List<Station> stationsList = new ArrayList<Station>();
		final Map<String, Station> stationsById = new LinkedHashMap<String, Station>();
		final CouponManager couponMgr;
		final JSONObject more;

		ParsedConfig(String text) throws Exception {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(text)));
			// Only the first AppConfig element is used. A missing element or invalid JSON throws
			// here, and loadAppConfig catches it.
			appConfig = new JSONObject(XMLUtils.GetCDATA(document.getElementsByTagName("AppConfig").item(0)));

			// "stations" is required, because getJSONObject throws when it is absent; "coupons"
			// and "more" are optional.
			JSONObject stations = appConfig.getJSONObject("stations");
			Iterator<String> keys = stations.keys();
			// If two stations share an id, the later one replaces the earlier in stationsById, but
			// both stay in stationsList.
			while (keys.hasNext()) {
				Station station = new Station(stations.getJSONObject(keys.next()));
				stationsList.add(station);
				stationsById.put(station.id, station);
			}

			couponMgr = CouponManager.fromJSON(appConfig.optJSONArray("coupons"));
			more = appConfig.optJSONObject("more");
		}
	}

	// ================================================================================
	// API
	// ================================================================================

	/**
	 * Loads the station's chart, from memory unless bForceReload. The listener gets the
	 * ChartItemsContainer (or null) on the handler's thread.
	 */
	public void API__loadCharts(Station station, boolean bForceReload, CharSequence loadingMsg, final APIResponseListener listener) {
		final String stationId = station.id;
		// For example, station id "a b" becomes the query m=a%20b.
		final String url = "http://" + CHARTS_ENDPOINT + "/charts.php?m=" + Uri.encode(stationId);

		final ChartItemsContainer cached = chartsByStationId.get(stationId);
		// Even a memory hit is posted rather than delivered directly, so the listener always runs
		// later, on the handler's thread.
		if (cached != null && !bForceReload) {
			final RadioactiveAPIResponse response = new RadioactiveAPIResponse(url);
			response.status = 200;
			response.payload = cached;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onAPIResponse(cached, response);
				}
			});
			return;
		}

		// The dialog is shown only when going to the network, and it is dismissed in the handler
		// post whatever the outcome.
		createSendingDataDialog(loadingMsg);
		loader.execute(new Runnable() {
			@Override
			public void run() {
				final RadioactiveAPIResponse response = new RadioactiveAPIResponse(url);
				ChartItemsContainer container = null;
				HttpResponse http = HttpUtils.GET(url, false);
				response.status = http.status;
				if (response.status == 200) {
					try {
						container = ChartItemsContainer.fromJSON(new JSONObject(http.contentToString()));
					} catch (Exception e) {
						Log.w(RadioactiveApp.LOG_TAG, "Invalid charts answer: " + url, e);
					}
				}
				// ERROR_HTTP covers both a bad status and a body that does not parse; status tells
				// the two apart.
				response.error = container != null ? RadioactiveAPIResponse.ERROR_NONE : RadioactiveAPIResponse.ERROR_HTTP;
				response.payload = container;

				final ChartItemsContainer result = container;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only successful loads are memoised, so a failed load is retried on the
						// next call.
						if (result != null) chartsByStationId.put(stationId, result);
						dismissSendingDataDialog();
						listener.onAPIResponse(result, response);
					}
				});
			}
		});
	}

	// ================================================================================
	// Progress dialog
	// ================================================================================

	@SuppressWarnings("deprecation")
	public void createSendingDataDialog(CharSequence msg) {
		// Any earlier dialog is dismissed first, so at most one is on screen at a time.
		dismissSendingDataDialog();
		sendingDataDialog = ProgressDialog.show(activity, null, msg, true, false);
	}

	public void dismissSendingDataDialog() {
		// The field is cleared before dismiss, so a second call finds nothing to dismiss.
		ProgressDialog dialog = sendingDataDialog;
		sendingDataDialog = null;
		if (dialog != null) dialog.dismiss();
	}
}
