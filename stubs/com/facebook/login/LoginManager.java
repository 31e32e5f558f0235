// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login is an activity result: logInWithReadPermissions starts ACTION_LOGIN for REQUEST_CODE, and the host
 * (a run or test) answers RESULT_OK with EXTRA_PROFILE (profile JSON), RESULT_CANCELED, or anything else for an error.
 */
public class LoginManager
{
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_PROFILE = "profile";
	public static final int REQUEST_CODE = 0xFB01;

	private static LoginManager instance = null;

	private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<CallbackManager, FacebookCallback<LoginResult>>();

	public static synchronized LoginManager getInstance()
	{
		if (instance == null) instance = new LoginManager();
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		final Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		callbacks.put(callbackManager, callback);
	}

	public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_CODE) return false;
		final FacebookCallback<LoginResult> callback;
		synchronized (this)
		{
			callback = callbacks.get(callbackManager);
		}
		if (resultCode == Activity.RESULT_CANCELED)
		{
			if (callback != null) callback.onCancel();
			return true;
		}
		final String profile = data != null ? data.getStringExtra(EXTRA_PROFILE) : null;
		if (resultCode != Activity.RESULT_OK || profile == null)
		{
			if (callback != null) callback.onError(new FacebookException("login failed (result " + resultCode + ")"));
			return true;
		}
		try
		{
			new JSONObject(profile);
		}
		catch (JSONException e)
		{
			if (callback != null) callback.onError(new FacebookException("login returned an unreadable profile: " + e.getMessage()));
			return true;
		}
		final AccessToken token = new AccessToken(profile);
		AccessToken.setCurrentAccessToken(token);
		if (callback != null) callback.onSuccess(new LoginResult(token));
		return true;
	}
}
