/*
 * Moves a service into and out of the foreground, always using the notification id the app
 * resolves for serviceNotifyId.
 */
package sg.vallavio.service;

import android.app.Notification;
import android.app.Service;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveApp.DrawableRes;

public class ServiceReflection
{
	public static void startForeground(Service service, Notification notification)
	{
		service.startForeground(RadioactiveApp.shared.app__getResourceId(DrawableRes.serviceNotifyId), notification);
	}

	@SuppressWarnings("deprecation")
	public static void stopForeground(Service service)
	{
		// true also removes the notification that startForeground showed.
		service.stopForeground(true);
	}
}
