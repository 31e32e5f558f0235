// Stand-in for Crittercism (com.crittercism): the crash-report service is not available here, so reports go to the log.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism
{
	private static final String TAG = "Crittercism";

	public static void init(Context context, String appId)
	{
		Log.i(TAG, "crash reports for " + appId + " go to the log only");
	}

	public static void logHandledException(Throwable t)
	{
		Log.w(TAG, "handled exception", t);
	}
}
