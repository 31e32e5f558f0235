// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, callback);
	}

	// Answers on the main looper with the profile the sign-in result carried; no token or profile -> null object.
	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				if (accessToken == null || accessToken.profileJson == null)
				{
					callback.onCompleted(null, new GraphResponse(null, "no access token"));
					return;
				}
				try
				{
					final JSONObject me = new JSONObject(accessToken.profileJson);
					callback.onCompleted(me, new GraphResponse(me, null));
				}
				catch (JSONException e)
				{
					callback.onCompleted(null, new GraphResponse(null, e.getMessage()));
				}
			}
		});
	}
}
