// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android.exception;

public class RenrenAuthError extends RuntimeException
{
	public RenrenAuthError(String message)
	{
		super(message);
	}
}
