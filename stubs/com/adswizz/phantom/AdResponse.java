// Stand-in for the AdsWizz Phantom video-ad SDK (com.adswizz): the ad service is not available here.
package com.adswizz.phantom;

public class AdResponse
{
	public static class MediaFile
	{
		public String source;
	}

	public MediaFile mediaFile = new MediaFile();
	public String clickThru;
}
