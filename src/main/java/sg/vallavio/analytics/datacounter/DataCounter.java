/*
 * A process-wide singleton keeping per-type byte counters in memory and persisting them in a
 * private preferences file. load creates the instance if needed and reads the stored date and
 * counters. updateDate zeroes the periods that have rolled over, getDataUsage reads a snapshot,
 * and save writes everything back. shared() returns null until init or load has run, and counts
 * changed in memory are lost unless save runs before the next load.
 */
package sg.vallavio.analytics.datacounter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-type byte counters for the current day, week and month, kept in the "datacounter"
 * preferences. updateDate clears the counters of every period that has changed.
 */
public class DataCounter
{
	static final String PREFS_NAME = "datacounter";
	static final String KEY_DAY = "date.day";
	static final String KEY_WEEK = "date.week";
	static final String KEY_MONTH = "date.month";
	static final String SUFFIX_DAY = ".day";
	static final String SUFFIX_WEEK = ".week";
	static final String SUFFIX_MONTH = ".month";
	static final String COUNTER_PREFIX = "bytes.";

	/**
	 * One traffic type's byte totals, one per period.
	 */
	static class Counter
	{
		long day = 0;
		long week = 0;
		long month = 0;
	}

	/**
	 * Read and written only in static synchronized methods, so it is guarded by the class lock.
	 */
	private static DataCounter sharedInstance = null;

	private final SharedPreferences prefs;
	private final Map<String, Counter> counters = new HashMap<String, Counter>();
	/**
	 * -1 marks that no date is known yet; the first updateDate then counts every period as new.
	 */
	private int day = -1;
	private int week = -1;
	private int month = -1;

	private DataCounter(Context context)
	{
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized void init(Context context)
	{
		// A later call with a different context is ignored, so the first context's preferences are
		// the ones used.
		if(sharedInstance == null)
			sharedInstance = new DataCounter(context);
	}

	public static synchronized DataCounter shared()
	{
		return sharedInstance;
	}

	/** Reads the saved date and counters into the shared counter and returns it. */
	public static synchronized DataCounter load(Context context)
	{
		init(context);
		// Re-reads on every call, which replaces any counts held in memory but not yet saved.
		sharedInstance.read();
		return sharedInstance;
	}

	private synchronized void read()
	{
		counters.clear();
		day = prefs.getInt(KEY_DAY, -1);
		week = prefs.getInt(KEY_WEEK, -1);
		month = prefs.getInt(KEY_MONTH, -1);

		for(Map.Entry<String, ?> entry : prefs.getAll().entrySet())
		{
			String key = entry.getKey();
			// Only keys with the counter prefix and long values are counters; the three date ints
			// fail both tests and are skipped here.
			if(!key.startsWith(COUNTER_PREFIX) || !(entry.getValue() instanceof Long))
				continue;

			long value = (Long)entry.getValue();
			// Example: the key "bytes.stream.week" gives the name "stream.week", which fills the
			// week total of type "stream". A name ending in none of the three suffixes is ignored.
			String name = key.substring(COUNTER_PREFIX.length());
			if(name.endsWith(SUFFIX_DAY))
				counter(name.substring(0, name.length() - SUFFIX_DAY.length())).day = value;
			else if(name.endsWith(SUFFIX_WEEK))
				counter(name.substring(0, name.length() - SUFFIX_WEEK.length())).week = value;
			else if(name.endsWith(SUFFIX_MONTH))
				counter(name.substring(0, name.length() - SUFFIX_MONTH.length())).month = value;
		}
	}

	private Counter counter(String type)
	{
		Counter c = counters.get(type);
		// Creates the counter on first use, so read can fill its three periods from separate keys
		// in any order.
		if(c == null)
			counters.put(type, c = new Counter());
		return c;
	}

	/**
	 * Sets today's date (month 1-12). A new month also starts a new day, since the day of the
	 * month alone may repeat.
	 */
	public synchronized void updateDate(int dayOfMonth, int weekOfYear, int month1to12)
	{
		boolean bNewMonth = (month1to12 != month);
		boolean bNewWeek = (weekOfYear != week);
		// Example: with stored day 5 and month 3, updateDate(5, w, 4) resets the day and month
		// totals even though the day number is the same. The week total is judged only by its own
		// number.
		boolean bNewDay = bNewMonth || (dayOfMonth != day);

		for(Counter c : counters.values())
		{
			if(bNewDay)
				c.day = 0;
			if(bNewWeek)
				c.week = 0;
			if(bNewMonth)
				c.month = 0;
		}

		day = dayOfMonth;
		week = weekOfYear;
		month = month1to12;
	}

	public synchronized void save()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// The editor is cleared first, so after the write the file holds exactly the date and the
		// current counters, and any other key in it is dropped.
		editor.clear();
		editor.putInt(KEY_DAY, day);
		editor.putInt(KEY_WEEK, week);
		editor.putInt(KEY_MONTH, month);
		for(Map.Entry<String, Counter> entry : counters.entrySet())
		{
			String key = COUNTER_PREFIX + entry.getKey();
			editor.putLong(key + SUFFIX_DAY, entry.getValue().day);
			editor.putLong(key + SUFFIX_WEEK, entry.getValue().week);
			editor.putLong(key + SUFFIX_MONTH, entry.getValue().month);
		}
		// apply persists in the background; the in-memory values are already current, so reads do
		// not wait for it.
		editor.apply();
	}

	public synchronized DataUsage getDataUsage(String type)
	{
		// An unknown type gives zeros without adding a counter, so it is not saved either.
		Counter c = counters.get(type);
		if(c == null)
			return new DataUsage(type, 0, 0, 0);
		return new DataUsage(type, c.day, c.week, c.month);
	}
}
