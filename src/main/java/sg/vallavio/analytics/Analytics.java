/*
 * Stateless static helpers that write usage events to the log at info level, under the app's log
 * tag.
 */
package sg.vallavio.analytics;

import android.util.Log;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.sharing.SharedItem;

/**
 * Usage reports. No analytics SDK is linked, so they go to the log.
 */
public class Analytics
{
	static final String TAG = RadioactiveApp.LOG_TAG;

	public static void ReportViewOpened(String viewId)
	{
		Log.i(TAG, "Analytics: view opened " + viewId);
	}

	public static void ReportSharedItem(String network, SharedItem item)
	{
		// The item is concatenated into the message, so its toString decides what is logged.
		Log.i(TAG, "Analytics: shared on " + network + ": " + item);
	}
}
