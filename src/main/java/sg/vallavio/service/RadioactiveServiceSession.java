/*
 * A static string map guarded by the class lock through its synchronized methods. Values last
 * until reset or the end of the process, and a missing key reads as null.
 */
package sg.vallavio.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value store that lives as long as the service process, shared by all bound clients.
 */
public class RadioactiveServiceSession
{
	private static final Map<String, String> values = new HashMap<String, String>();

	public static synchronized String getValue(String key)
	{
		return values.get(key);
	}

	public static synchronized void setValue(String key, String value)
	{
		values.put(key, value);
	}

	public static synchronized void reset()
	{
		values.clear();
	}
}
