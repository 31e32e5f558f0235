/*
 * Application base class that each concrete app extends to supply its ids, keys and per-app
 * drawables through the abstract getters. onCreate stores the instance in the static shared field
 * and runs Initialize, which sets RadioactiveCacheManager's cache directory and the phone flags.
 * Library code reaches the app only through shared, and finds layouts, views, drawables and
 * strings by name at run time via getIdentifier. For that reason each StringRes constant must
 * match its string resource name exactly.
 */
package sg.vallavio.app.common;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.webkit.CookieSyncManager;

public abstract class RadioactiveApp extends Application {

	public static final String LOG_TAG = "Radioactive";

	/**
	 * Null until onCreate runs. RadioactivePrefs, RadioactiveCacheManager and the controllers
	 * dereference it without checking for null.
	 */
	public static RadioactiveApp shared = null;

	public static boolean hasCrittercism = false;
	/**
	 * Filled once by Initialize and false until then.
	 */
	public static boolean canReadPhoneState = false;
	public static boolean hasPhone = false;

	/**
	 * Unlike StringRes, these constants are not looked up by name; the subclass maps them to ids
	 * in app__getResourceId(DrawableRes).
	 */
	public enum DrawableRes {
		service__icon_notify,
		serviceNotifyId,
		defaultStationLogo,
		defaultAlbumCover
	}

	/** Each constant is looked up as the string resource of the same name. */
	public enum StringRes {
		Audio__Stopped,
		Audio__errInvalidStreamUrl,
		Audio__CheckingStream,
		Audio__errDecoding,
		Audio__errConnTryNextURL,
		Audio_Native__errSetupPlayer,
		Audio__errConnFailed,
		Service__NotificationNoStationName,
		Service__NotificationMessage
	}

	/**
	 * Makes Initialize run its body only once per instance, even when both onCreate and the
	 * service call it.
	 */
	private boolean bInitialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
		shared = this;
		// Passing null is harmless because Initialize never reads its parameter.
		Initialize(null);
	}

	/**
	 * One-time set-up of the static flags and the cache directory; later calls (the service's)
	 * do nothing.
	 * @param context unused (callers pass null)
	 */
	public synchronized void Initialize(Object context) {
		if (bInitialized) return;
		bInitialized = true;

		// The trailing slash lets RadioactiveCacheManager append a bare file name directly.
		RadioactiveCacheManager.CACHE_DIRECTORY = getCacheDir().getAbsolutePath() + "/";
		// Outside an IPC call, checkCallingOrSelfPermission reports this app's own grant.
		canReadPhoneState = checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		hasPhone = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		// The service stops the cookie sync when it is destroyed.
		CookieSyncManager.createInstance(this);
	}

	// ================================================================================
	// Resources by name (library code cannot see the app's R class)
	// ================================================================================

	private int getIdForName(String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists in this package,
		// so every caller must be ready for 0.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	public int getLayoutIdForName(String name) 	{ return getIdForName(name, "layout"); }
	public int getViewIdForName(String name) 	{ return getIdForName(name, "id"); }
	public int getDrawableIdForName(String name){ return getIdForName(name, "drawable"); }
	public int getStringIdForName(String name) 	{ return getIdForName(name, "string"); }

	/**
	 * For example, StringRes.Audio__Stopped resolves to the string resource named
	 * "Audio__Stopped".
	 */
	public int app__getResourceId(StringRes stringRes) {
		return getStringIdForName(stringRes.name());
	}

	/** The string resource's text, or the constant's name when the app defines no such string. */
	public CharSequence app__getResource(StringRes stringRes) {
		int id = app__getResourceId(stringRes);
		return id != 0 ? getText(id) : stringRes.name();
	}

	/** Adds "http://" to a URL that has no scheme ("www.x.com"). */
	public String prepareUrl(String url) {
		return url.contains("://") ? url : "http://" + url;
	}

	public static String getStationMenuLogoResFromStationId(String stationId) {
		// Returns a resource name, not an id. For example, station id "42" gives
		// "menu__station_42", which still has to be resolved by name.
		return "menu__station_" + stationId;
	}

	// ================================================================================
	// Per-app settings
	// ================================================================================

	public abstract int app__getResourceId(DrawableRes drawableRes);
	public abstract Class<?> app__getXMainActivityClass();

	public abstract String getAppClientId();
	public abstract String getAppName();
	public abstract String getDefaultStationId();
	/** Comma-separated ids of the stations that carry ads. */
	public abstract String getAdsStations();
	public abstract boolean useMockConfig();
	/**
	 * When true, RadioactivePrefs adds legacy=1 to the config URL.
	 */
	public abstract boolean useLegacyConfig();

	public abstract String getFacebookAppUrl();
	public abstract String getFacebookAppId();
	public abstract String getFacebookAPIKey();
	public abstract String getFacebookAPISecret();

	public abstract String getTwitterAPIKey();
	public abstract String getTwitterAPISecret();
	public abstract String getTwitterCallbackUrl();

	public abstract String getWeiboAPIKey();
	public abstract String getWeiboAPISecret();

	public abstract String getRenRenAppId();
	public abstract String getRenRenAPIKey();
	public abstract String getRenRenAPISecret();

	public abstract String getCrittercismAppId();
	public abstract String getCrittercismApiSecret();
	public abstract String getCrittercismApiKey();

	public abstract String getGoogleAnalyticsKey();
	public abstract String getFlurryAPIKey();
}
