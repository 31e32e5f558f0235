// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Login is an activity result: logInWithReadPermissions starts ACTION_LOGIN for REQUEST_CODE, and the host
 * (a run or test) answers RESULT_OK with EXTRA_PROFILE (profile JSON), RESULT_CANCELED, or anything else for an error.
 */
public class LoginManager
{
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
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
		// Permissions are ignored here, whereas the SDK asks for them in its login dialog.
		activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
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
		final String profile = data != null ? data.getStringExtra(EXTRA_PROFILE) : null;
		final boolean bSuccess = resultCode == Activity.RESULT_OK && profile != null;
		if (bSuccess) AccessToken.setCurrentAccessToken(new AccessToken(profile));
		if (callback == null) return true;
		if (bSuccess)
			callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
		else if (resultCode == Activity.RESULT_CANCELED)
			callback.onCancel();
		else
			callback.onError(new FacebookException("login failed (result " + resultCode + ")"));
		return true;
	}
}
