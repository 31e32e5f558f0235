// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult
{
	private final AccessToken accessToken;

	public LoginResult(AccessToken accessToken)
	{
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken()
	{
		return accessToken;
	}
}
