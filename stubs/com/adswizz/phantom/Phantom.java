// Stand-in for the AdsWizz Phantom video-ad SDK (com.adswizz): the ad service is not available here.
package com.adswizz.phantom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.adswizz.phantom.handlers.AdRequestHandlerInterface;
import com.adswizz.utils.PhantomError;
import java.util.ArrayList;
import java.util.List;

/**
 * No ad unless a test gave one with setNextAdResponse (used by one request). Answers come on the main looper.
 * Tracked events are kept for tests (trackedEvents); reset() clears both.
 */
public class Phantom
{
	private static AdResponse nextAdResponse = null;
	private static final List<String> trackedEvents = new ArrayList<String>();

	public static synchronized void setNextAdResponse(AdResponse response)
	{
		nextAdResponse = response;
	}

	public static synchronized List<String> trackedEvents()
	{
		return new ArrayList<String>(trackedEvents);
	}

	public static synchronized void reset()
	{
		nextAdResponse = null;
		trackedEvents.clear();
	}

	private static synchronized AdResponse takeNextAdResponse()
	{
		final AdResponse response = nextAdResponse;
		nextAdResponse = null;
		return response;
	}

	public void requestAd(AdRequestObjectInterface request, final AdRequestHandlerInterface handler, Context context)
	{
		final AdResponse response = takeNextAdResponse();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				if (response != null)
					handler.onResponseReady(response);
				else
					handler.onResponseError(new PhantomError("no ad"));
			}
		});
	}

	public void trackEvent(AdResponse response, String eventName)
	{
		synchronized (Phantom.class)
		{
			trackedEvents.add(eventName);
		}
	}
}
