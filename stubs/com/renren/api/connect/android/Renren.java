// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android;

import android.app.Activity;
import android.content.Context;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

public class Renren
{
	static final String NOT_AVAILABLE = "Renren service not available";

	private final String apiKey;
	private final String secret;
	private final String appId;

	public Renren(String apiKey, String secret, String appId, Context context)
	{
		this.apiKey = apiKey;
		this.secret = secret;
		this.appId = appId;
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

	@Override
	public String toString()
	{
		return "Renren{appId=" + appId + ", apiKey=" + apiKey + ", secret=" + (secret != null ? "***" : null) + "}";
	}
}
