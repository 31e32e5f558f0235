// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
	// Nothing to set up: the stand-in has no app id and no server to reach.
	public static void sdkInitialize(Context context)
	{
	}
}
