/*
 * Static helpers giving URL-encoded device values for API query strings. The private constructor
 * keeps the class from being instantiated.
 */
package sg.vallavio.api;

import android.provider.Settings;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.StringUtils;

public final class RadioactiveAPI {

	public static final String DEVICE_TYPE = "android";
	public static final String UNKNOWN_DEVICE_ID = "unknown";

	private RadioactiveAPI() { }

	public static String urlDeviceType() {
		return StringUtils.URLEncode(DEVICE_TYPE);
	}

	/** The device's ANDROID_ID, URL-encoded; "unknown" without one. */
	public static String urlDeviceId() {
		// RadioactiveApp.shared must already be set, because its content resolver is used.
		String deviceId = Settings.Secure.getString(RadioactiveApp.shared.getContentResolver(), Settings.Secure.ANDROID_ID);
		return StringUtils.URLEncode(StringUtils.IsNullOrEmpty(deviceId) ? UNKNOWN_DEVICE_ID : deviceId);
	}
}
