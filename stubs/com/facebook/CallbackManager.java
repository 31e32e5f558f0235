// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook;

import android.content.Intent;
import com.facebook.login.LoginManager;

public interface CallbackManager
{
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data)
				{
					// Every result goes to login alone, unlike the SDK's dispatch by request code
					// to any registered callback.
					return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
				}
			};
		}
	}
}
