// Stand-in for Crashlytics (com.crashlytics): the crash-report service is not available here.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics
{
	// Nothing to report to.
	public static void start(Context context)
	{
	}
}
