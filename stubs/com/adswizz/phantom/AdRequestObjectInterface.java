// Stand-in for the AdsWizz Phantom video-ad SDK (com.adswizz): the ad service is not available here.
package com.adswizz.phantom;

public class AdRequestObjectInterface
{
	public int timeout;
	public String zoneId;
	public String server;
	public String tagsArray;
}
