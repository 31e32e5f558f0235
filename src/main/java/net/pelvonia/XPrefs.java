/*
 * Station ID constants and typed access to the shared prefs instance.
 */
package net.pelvonia;

import android.app.Activity;
import android.os.Handler;

import sg.vallavio.app.common.RadioactivePrefs;

public class XPrefs extends RadioactivePrefs {

	public static final String kStationId__gen1 = "gen1";  
	public static final String kStationId__gen2 = "gen2";
	public static final String kStationId__jak  = "jak"; 
	
	public XPrefs(Activity _activity, Handler _handler) {
		this(_activity, _handler, false);
	}

	private XPrefs(Activity _activity, Handler _handler, boolean _isDummy)
	{
		super(_activity, _handler, null, _isDummy);
	}

	/**
	 * Casts the shared instance, so the shared prefs must have been created as an XPrefs.
	 */
	public static XPrefs shared() {
		return (XPrefs) sharedInstance;
	}

	/**
	 * Dummy copies are XPrefs too, built through the private constructor with the dummy flag set.
	 */
	@Override
	public RadioactivePrefs createDummy() {
		return new XPrefs(activity, handler, true);
	}
}
