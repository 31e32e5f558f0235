// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android;

import android.app.Activity;
import android.content.Context;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

public class Renren
{
	static final String NOT_AVAILABLE = "Renren service not available";

	public Renren(String apiKey, String secret, String appId, Context context)
	{
	}

	// No session can be opened without the service.
	public boolean isSessionKeyValid()
	{
		return false;
	}

	public void authorize(Activity activity, String[] permissions, RenrenAuthListener listener)
	{
		listener.onRenrenAuthError(new RenrenAuthError(NOT_AVAILABLE));
	}

	public long getCurrentUid()
	{
		return 0;
	}
}
