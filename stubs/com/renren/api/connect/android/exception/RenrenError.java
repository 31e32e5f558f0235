// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android.exception;

public class RenrenError extends RuntimeException
{
	private final int errorCode;

	public RenrenError(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
