package sg.vallavio.service;

import android.app.Notification;
import android.app.Service;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveApp.DrawableRes;

public class ServiceReflection
{
	static final int DEFAULT_NOTIFICATION_ID = 1;

	public static void startForeground(Service service, Notification notification)
	{
		if(notification == null)
			return;

		service.startForeground(notificationId(), notification);
	}

	@SuppressWarnings("deprecation")
	public static void stopForeground(Service service)
	{
		service.stopForeground(true);
	}

	// startForeground rejects id 0, which the app returns for an unmapped resource.
	private static int notificationId()
	{
		int id = (RadioactiveApp.shared != null) ? RadioactiveApp.shared.app__getResourceId(DrawableRes.serviceNotifyId) : 0;

		return (id != 0) ? id : DEFAULT_NOTIFICATION_ID;
	}
}
