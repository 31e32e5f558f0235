package sg.vallavio.app.common;

import java.io.InputStream;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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

	public interface APIResponseListener {
		void onAPIResponse(Object result, RadioactiveAPIResponse response);
	}

	/** host[:port] of the config server. */
	public static String CONFIG_ENDPOINT = "config.vallavio.sg";
	/** host[:port] of the charts server. */
	public static String CHARTS_ENDPOINT = "charts.vallavio.sg";

	private static final String kPrefs__lastPlayedStationId = "station.lastPlayed";
	private static final String kPrefs__renrenUID 			= "renren.uid";
	private static final String kServicePrefs__facebookUser = "facebook.user";
	private static final String kServicePrefs__adswizzUrlParams = "adswizz.urlparams";
	private static final String kServicePrefs__statsTags 	= "stats.tags";

	/** Config and API downloads run one at a time, off the main thread. */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor();

	protected static RadioactivePrefs sharedInstance = null;

	public static RadioactivePrefs shared() {
		return sharedInstance;
	}

	protected final Activity activity;
	protected final Handler handler;
	protected final boolean isDummy;
	private final String prefsFileName;

	public Map<String, Station> stationsById = new LinkedHashMap<String, Station>();
	public List<Station> stationsList = new ArrayList<Station>();
	public CouponManager couponMgr = null;
	public JSONObject more = null;
	/** The "AppConfig" object of the last loaded config. */
	public JSONObject appConfig = null;
	/** The whole legacy XML config; null for a JSON config. */
	public Document appConfigDocument = null;
	/** The whole JSON config ({"AppConfig":..,"AdsManager":..}); null for a legacy config. */
	public JSONObject appConfigRoot = null;
	public int numConfigDownloads = 0;

	public boolean bIsMediaPlaying = false;
	public Ad currentSplashAdPlaying = null;

	private SocialProfileFacebook facebookUser = null;
	private ProgressDialog sendingDataDialog = null;
	private final Map<String, ChartItemsContainer> chartsByStationId = new HashMap<String, ChartItemsContainer>();

	/**
	 * @param _prefsFileName the app preferences file, or null for "<appName>_prefs"
	 * @param _isDummy a dummy neither registers itself as the shared instance nor writes any
	 * preference
	 */
	protected RadioactivePrefs(Activity _activity, Handler _handler, String _prefsFileName, boolean _isDummy) {
		activity = _activity;
		handler = _handler;
		isDummy = _isDummy;
		prefsFileName = _prefsFileName;

		// Prefs without an activity (the service's) only fill an empty slot, so in a single
		// process the activity's prefs stay shared.
		if (!isDummy && (activity != null || sharedInstance == null))
			sharedInstance = this;
	}

	/** A throwaway instance of the concrete class; subclasses return their own type. */
	public RadioactivePrefs createDummy() {
		return new RadioactivePrefs(activity, handler, prefsFileName, true);
	}

	// ================================================================================
	// Storage
	// ================================================================================

	protected Context getContext() {
		return activity != null ? activity : RadioactiveApp.shared;
	}

	protected SharedPreferences getAppPrefs() {
		String name = prefsFileName != null ? prefsFileName : RadioactiveApp.shared.getAppName() + "_prefs";
		return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public SharedPreferences getServicePrefs() {
		return getServicePrefs(getContext());
	}

	@SuppressWarnings("deprecation")
	private static SharedPreferences getServicePrefs(Context context) {
		String name = RadioactiveApp.shared.getAppName() + "_servicePrefs";
		// MODE_MULTI_PROCESS makes the service process re-read what the app wrote.
		return context.getSharedPreferences(name, Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
	}

	private void putString(SharedPreferences prefs, String key, String value) {
		if (isDummy) return;
		SharedPreferences.Editor e = prefs.edit();
		if (value == null) e.remove(key); else e.putString(key, value);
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
		return !StringUtils.IsNullOrEmpty(tags) ? tags : "app:" + RadioactiveApp.shared.getAppName();
	}

	/** Stores the profile's JSON where the playback service reads it; null forgets the user. */
	public void setFacebookUser(SocialProfileFacebook user, Context context) {
		if (isDummy) return;
		facebookUser = user;
		String json = (user != null && user.json != null) ? user.json.toString() : null;
		putString(getServicePrefs(context != null ? context : getContext()), kServicePrefs__facebookUser, json);
	}

	public SocialProfileFacebook getFacebookUser() {
		return getFacebookUser(false);
	}

	/** @param bReload read the stored profile again instead of the one kept in memory */
	public SocialProfileFacebook getFacebookUser(boolean bReload) {
		if (facebookUser != null && !bReload) return facebookUser;
		String json = getServicePrefs().getString(kServicePrefs__facebookUser, null);
		facebookUser = null;
		if (!StringUtils.IsNullOrEmpty(json)) {
			try {
				facebookUser = new SocialProfileFacebook(new JSONObject(json));
			} catch (Exception e) {
				Log.w(RadioactiveApp.LOG_TAG, "Stored Facebook user is unreadable", e);
			}
		}
		return facebookUser;
	}

	// ================================================================================
	// Stations
	// ================================================================================

	public void saveLastPlayedStationToPrefs(Station station) {
		if (station == null || station.id == null) return;
		setPrefsString(kPrefs__lastPlayedStationId, station.id);
	}

	public String getLastPlayedStationIdFromPrefs() {
		return getPrefsString(kPrefs__lastPlayedStationId, null);
	}

	/** @param bLastPlayedFirst prefer the last played station's id when one is saved */
	public String getDefaultStationId(boolean bLastPlayedFirst) {
		if (bLastPlayedFirst) {
			String lastId = getLastPlayedStationIdFromPrefs();
			if (!StringUtils.IsNullOrEmpty(lastId)) return lastId;
		}
		return RadioactiveApp.shared.getDefaultStationId();
	}

	/** The station with that id, else the last played one, else the app default; null if none is configured. */
	public Station getStationOrDefault(String stationIdOrNull) {
		Station station = stationIdOrNull != null ? stationsById.get(stationIdOrNull) : null;
		if (station == null) {
			String lastId = getLastPlayedStationIdFromPrefs();
			if (lastId != null) station = stationsById.get(lastId);
		}
		if (station == null) {
			String defaultId = RadioactiveApp.shared.getDefaultStationId();
			if (defaultId != null) station = stationsById.get(defaultId);
		}
		return station;
	}

	// ================================================================================
	// App config
	// ================================================================================

	private Handler callbackHandler() {
		return handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	private static String getConfigUrl() {
		RadioactiveApp app = RadioactiveApp.shared;
		return "http://" + CONFIG_ENDPOINT + "/config.php?client=" + Uri.encode(app.getAppClientId())
				+ "&app=" + Uri.encode(app.getAppName())
				+ (app.useLegacyConfig() ? "&legacy=1" : "");
	}

	/**
	 * Fetches and parses the app config off the main thread. On success the fields are replaced
	 * and onLoaded runs, both on the handler's thread; on failure nothing is posted.
	 */
	public void loadAppConfig(final Runnable onLoaded) {
		final RadioactiveApp app = RadioactiveApp.shared;
		final boolean bLegacy = app.useLegacyConfig();
		final boolean bMock = app.useMockConfig();
		final String url = getConfigUrl();

		loader.execute(new Runnable() {
			@Override
			public void run() {
				String text;
				if (bMock) {
					text = readMockConfig(app, bLegacy);
				} else {
					HttpResponse response = HttpUtils.GET(url, false);
					if (response == null || response.status != 200) {
						Log.w(RadioactiveApp.LOG_TAG, "Config download failed (" + (response == null ? "no response" : response.status) + "): " + url);
						return;
					}
					text = response.contentToString();
				}
				if (StringUtils.IsNullOrEmpty(text)) {
					Log.w(RadioactiveApp.LOG_TAG, "Empty config: " + url);
					return;
				}

				final ParsedConfig config;
				try {
					config = new ParsedConfig(text, bLegacy);
				} catch (Exception e) {
					Log.e(RadioactiveApp.LOG_TAG, "Invalid config: " + url, e);
					return;
				}

				callbackHandler().post(new Runnable() {
					@Override
					public void run() {
						appConfigDocument = config.document;
						appConfigRoot = config.root;
						appConfig = config.appConfig;
						stationsList = config.stationsList;
						stationsById = config.stationsById;
						couponMgr = config.couponMgr;
						more = config.more;
						if (onLoaded != null) onLoaded.run();
					}
				});
			}
		});
	}

	/** The bundled config asset "mock_config.xml" (legacy) or "mock_config.json". */
	private static String readMockConfig(Context context, boolean bLegacy) {
		String name = bLegacy ? "mock_config.xml" : "mock_config.json";
		try (InputStream in = context.getAssets().open(name)) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(RadioactiveApp.LOG_TAG, "Cannot read " + name, e);
			return null;
		}
	}

	private static final class ParsedConfig {
		Document document = null;
		JSONObject root = null;
		final JSONObject appConfig;
		final List<Station> stationsList = new ArrayList<Station>();
		final Map<String, Station> stationsById = new LinkedHashMap<String, Station>();
		final CouponManager couponMgr;
		final JSONObject more;

		ParsedConfig(String text, boolean bLegacy) throws Exception {
			if (bLegacy) {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(text)));
				NodeList nodes = document.getElementsByTagName("AppConfig");
				if (nodes.getLength() == 0) throw new IllegalArgumentException("no <AppConfig>");
				appConfig = new JSONObject(XMLUtils.GetCDATA(nodes.item(0)));
			} else {
				root = new JSONObject(text);
				appConfig = root.getJSONObject("AppConfig");
			}

			JSONObject stations = appConfig.optJSONObject("stations");
			if (stations != null) {
				Iterator<String> keys = stations.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject json = stations.optJSONObject(key);
					if (json == null) continue;
					if (!json.has("id")) json.put("id", key);
					try {
						Station station = new Station(json);
						if (station.id == null || stationsById.containsKey(station.id)) continue;
						stationsList.add(station);
						stationsById.put(station.id, station);
					} catch (Exception e) {
						Log.w(RadioactiveApp.LOG_TAG, "Skipping invalid station " + key, e);
					}
				}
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
	public void API__loadCharts(final Station station, boolean bForceReload, CharSequence loadingMsg, final APIResponseListener listener) {
		final Handler h = callbackHandler();
		final String stationId = station != null ? station.id : null;
		final String url = "http://" + CHARTS_ENDPOINT + "/charts.php?m=" + Uri.encode(stationId == null ? "" : stationId);

		ChartItemsContainer cached;
		synchronized (chartsByStationId) {
			cached = stationId != null ? chartsByStationId.get(stationId) : null;
		}
		if (stationId == null || (cached != null && !bForceReload)) {
			final RadioactiveAPIResponse response = new RadioactiveAPIResponse(url);
			response.status = cached != null ? 200 : 0;
			response.error = cached != null ? 0 : 1;
			response.payload = cached;
			final ChartItemsContainer result = cached;
			h.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.onAPIResponse(result, response);
				}
			});
			return;
		}

		createSendingDataDialog(loadingMsg);
		loader.execute(new Runnable() {
			@Override
			public void run() {
				final RadioactiveAPIResponse response = new RadioactiveAPIResponse(url);
				ChartItemsContainer container = null;
				HttpResponse http = HttpUtils.GET(url, false);
				response.status = http != null ? http.status : -1;
				if (response.status == 200) {
					try {
						JSONObject json = new JSONObject(http.contentToString());
						response.objectPayload = json;
						container = ChartItemsContainer.fromJSON(json);
					} catch (Exception e) {
						Log.w(RadioactiveApp.LOG_TAG, "Invalid charts answer: " + url, e);
					}
				}
				response.error = container != null ? 0 : 1;
				response.payload = container;
				if (container != null) {
					synchronized (chartsByStationId) {
						chartsByStationId.put(stationId, container);
					}
				}

				final ChartItemsContainer result = container;
				h.post(new Runnable() {
					@Override
					public void run() {
						dismissSendingDataDialog();
						if (listener != null) listener.onAPIResponse(result, response);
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
		if (activity == null || activity.isFinishing()) return;
		dismissSendingDataDialog();
		sendingDataDialog = ProgressDialog.show(activity, null, msg, true, false);
	}

	public void dismissSendingDataDialog() {
		ProgressDialog dialog = sendingDataDialog;
		sendingDataDialog = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// The activity's window is already gone.
			}
		}
	}
}
