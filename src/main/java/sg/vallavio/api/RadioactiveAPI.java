package sg.vallavio.api;

import android.provider.Settings;
import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.StringUtils;

public final class RadioactiveAPI {

	public static final String DEVICE_TYPE = "android";
	public static final String UNKNOWN_DEVICE_ID = "unknown";

	private RadioactiveAPI() { }

	public static String urlDeviceType() {
		return StringUtils.URLEncode(DEVICE_TYPE);
	}

	/** The device's ANDROID_ID, URL-encoded; "unknown" when there is no app or no id. */
	public static String urlDeviceId() {
		String deviceId = null;
		try {
			if (RadioactiveApp.shared != null) {
				deviceId = Settings.Secure.getString(RadioactiveApp.shared.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (RuntimeException e) {
			Log.w(RadioactiveApp.LOG_TAG, "No device id: " + e);
		}

		return StringUtils.URLEncode(StringUtils.IsNullOrEmpty(deviceId) ? UNKNOWN_DEVICE_ID : deviceId);
	}
}
