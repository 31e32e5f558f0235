// Stand-in for the AdsWizz Phantom video-ad SDK (com.adswizz): the ad service is not available here.
package com.adswizz.phantom.handlers;

import com.adswizz.phantom.AdResponse;
import com.adswizz.utils.PhantomError;

public interface AdRequestHandlerInterface
{
	void onResponseError(PhantomError error);
	void onResponseReady(AdResponse response);
}
