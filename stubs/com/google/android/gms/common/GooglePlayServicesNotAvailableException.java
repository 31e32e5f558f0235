// Stand-in for Google Play services (com.google.android.gms): the ad-id client needs the Play services app, which this host lacks.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception
{
	/**
	 * The library's constructor takes an int error code instead.
	 */
	public GooglePlayServicesNotAvailableException(String message)
	{
		super(message);
	}
}
