// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android.feed;

// Type only: a feed post never succeeds without the service.
public class FeedPublishResponseBean
{
}
