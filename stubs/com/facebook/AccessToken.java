// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook;

public final class AccessToken
{
	private static AccessToken currentAccessToken = null;

	// The profile JSON the sign-in result carried; the Graph me-request answers with it.
	final String profileJson;

	/**
	 * The SDK builds an AccessToken from a token string, app id and user id, not from profile
	 * JSON.
	 */
	public AccessToken(String profileJson)
	{
		this.profileJson = profileJson;
	}

	public static synchronized AccessToken getCurrentAccessToken()
	{
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token)
	{
		currentAccessToken = token;
	}
}
