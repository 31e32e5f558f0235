/*
 * Supplies the client-specific answers that the shared RadioactiveApp base asks for: drawable ids
 * for a few image roles, the main activity class, the client id used to pick a config, a Facebook
 * page address, and keys for Crittercism, Weibo and RenRen, all of which return null here.
 */
package net.pelvonia;

import sg.vallavio.app.common.RadioactiveApp;

public abstract class XApplication extends RadioactiveApp
{
	@Override
	public int app__getResourceId(DrawableRes drawableRes){
		// Two roles map to the notify icon and two to the no-cover image, each looked up by
		// drawable name; every other role yields 0 rather than a resource id.
		if ( drawableRes == DrawableRes.service__icon_notify	||
			 drawableRes == DrawableRes.serviceNotifyId			)
			return getDrawableIdForName("service__icon_notify");

		else if (drawableRes == DrawableRes.defaultStationLogo ||
				 drawableRes == DrawableRes.defaultAlbumCover    )
			return getDrawableIdForName("common__nocover");

		else
			return 0;
	}

	@Override
	public Class<?> app__getXMainActivityClass() { return XMainActivity.class; }

	/**
	 * @return our client id (i.e. which client config to load)
	 */
	@Override
	public String getAppClientId() { return "pelvonia"; }

	@Override
	public String getFacebookAppUrl() {
		return "http://facebook.station.example";
	}

	/////////////////////////////////////////////////////////////////
	// Crittercism
	/////////////////////////////////////////////////////////////////

	@Override
	public String getCrittercismAppId() { return null; }

	@Override
	public String getCrittercismApiSecret() { return null; }

	@Override
	public String getCrittercismApiKey() { return null; }

	////////////////////
	// Sina Weibo SDK
	////////////////////
	@Override
	public String getWeiboAPIKey() { return null; }

	@Override
	public String getWeiboAPISecret() { return null; }

	///////////////////////////////
	// RenRen Official API
	///////////////////////////////
	@Override
	public String getRenRenAppId() { return null; }

	@Override
	public String getRenRenAPIKey() { return null; }

	@Override
	public String getRenRenAPISecret() { return null; }


}
