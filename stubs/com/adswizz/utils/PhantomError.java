// Stand-in for the AdsWizz Phantom video-ad SDK (com.adswizz): the ad service is not available here.
package com.adswizz.utils;

public class PhantomError
{
	private final String message;

	public PhantomError(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return "PhantomError: " + message;
	}
}
