/*
 * Preferences of the service process, built from a main-thread handler alone. Both constructors
 * pass null for RadioactivePrefs' other two arguments.
 */
package sg.vallavio.service;

import android.os.Handler;

import sg.vallavio.app.common.RadioactivePrefs;

/**
 * Prefs of the service process: no activity, so they become the shared instance only when there
 * is none (an activity's prefs in the same process stay shared).
 */
public class RadioactiveServicePrefs extends RadioactivePrefs
{
	public RadioactiveServicePrefs(Handler _handler)
	{
		this(_handler, false);
	}

	private RadioactiveServicePrefs(Handler _handler, boolean _isDummy)
	{
		super(null, _handler, null, _isDummy);
	}

	@Override
	public RadioactivePrefs createDummy()
	{
		// The dummy keeps this instance's handler and stays a RadioactiveServicePrefs rather than
		// a plain RadioactivePrefs.
		return new RadioactiveServicePrefs(handler, true);
	}
}
