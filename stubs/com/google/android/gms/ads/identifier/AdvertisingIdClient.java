// Stand-in for Google Play services (com.google.android.gms): the ad-id client needs the Play services app, which this host lacks.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import java.io.IOException;

public class AdvertisingIdClient
{
	public static final class Info
	{
		private final String id;

		public Info(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		// Always throws, where the Play services library returns the device's advertising id.
		throw new GooglePlayServicesNotAvailableException("Google Play services not available");
	}
}
