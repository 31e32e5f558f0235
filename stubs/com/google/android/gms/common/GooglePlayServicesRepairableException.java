// Stand-in for Google Play services (com.google.android.gms): the ad-id client needs the Play services app, which this host lacks.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
	/**
	 * The library's constructor takes a status code, message and Intent.
	 */
	public GooglePlayServicesRepairableException(String message)
	{
		super(message);
	}
}
