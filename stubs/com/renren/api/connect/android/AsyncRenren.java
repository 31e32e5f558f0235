// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android;

import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.feed.FeedPublishRequestParam;
import com.renren.api.connect.android.feed.FeedPublishResponseBean;

public class AsyncRenren
{
	private final Renren renren;

	public AsyncRenren(Renren renren)
	{
		this.renren = renren;
	}

	public void publishFeed(FeedPublishRequestParam param, AbstractRequestListener<FeedPublishResponseBean> listener, boolean truncOption)
	{
		// Every post fails at once through onFault, and truncOption is ignored; the Renren SDK
		// sends the post to the service.
		listener.onFault(new IllegalStateException(Renren.NOT_AVAILABLE + ": cannot publish " + param + " for " + renren));
	}
}
