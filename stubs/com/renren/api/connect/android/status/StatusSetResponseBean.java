// Stand-in for the Renren SDK (com.renren): the sign-in/sharing service is not available here.
package com.renren.api.connect.android.status;

// Type only: a status update never succeeds without the service.
public class StatusSetResponseBean
{
}
