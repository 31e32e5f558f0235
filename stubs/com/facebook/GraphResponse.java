// Stand-in for the Facebook Android SDK (com.facebook): the sign-in service is not available here.
package com.facebook;

import org.json.JSONObject;

/**
 * Exposes no getJSONObject or getError, unlike the SDK.
 */
public class GraphResponse
{
	private final JSONObject object;
	private final String error;

	GraphResponse(JSONObject object, String error)
	{
		this.object = object;
		this.error = error;
	}

	@Override
	public String toString()
	{
		return error != null ? "GraphResponse{error=" + error + "}" : "GraphResponse{" + object + "}";
	}
}
