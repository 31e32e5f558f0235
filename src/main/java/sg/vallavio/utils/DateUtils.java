/*
 * Formats and parses timestamps and truncates them to the start of a time frame (15 minutes, hour,
 * day, week, month), so every time inside one frame yields the same Date and the same cache key.
 * Frame codes are plain ints; getTimeMatchingTimeFrame maps a code to a truncation helper and
 * prepareDateForKey builds a prefixed string key from the truncated time. Most truncation works by
 * formatting a Date with a pattern that omits or fixes the smaller fields and parsing the result
 * back. The SQL helpers use UTC; the others use the default time zone.
 */
package sg.vallavio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	// ********************************************************************************
	//                                  Static Attributes
	// ********************************************************************************

	// The time frame in case that Radioactive database must be queried with a time frame
	public static final int	kTimeFrame_15min	= 15;
	public static final int	kTimeFrame_1hr		= 60;
	/**
	 * These codes are switch labels, so they must stay distinct: 1day (24) and 1day2 (1440) both
	 * mean a day, and 1week is 168.
	 */
	public static final int	kTimeFrame_1day		= 24;
	public static final int	kTimeFrame_1day2	= 24 * 60;
	public static final int	kTimeFrame_1week	= 24 * 7;
	public static final int	kTimeFrame_1month	= 30;
	public static final int	kTimeFrame_none		= 0;

	////////////////////////////////////////
	// The date parsing
	////////////////////////////////////////

	// The time format used to read the date and time formats from the Radioactive server
	public static final String	timeFormat		= "yyyy-MM-dd HH:mm:ss";
	/**
	 * Compact patterns whose round trip through ReformatDate truncates a date to its day, week or
	 * month.
	 */
	public static final String	kDateFormatDay	= "yyyyMMdd";
	public static final String	kDateFormatWeek	= "yyyyww";
	public static final String	kDateFormatMonth	= "yyyyMM";


	// ********************************************************************************
	//                                  Static Date Parsing
	// ********************************************************************************

	public static String MakeSQLTime(long time) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
		// UTC zone keeps the string independent of the device zone.
		SimpleDateFormat dateFormatGMT = new SimpleDateFormat(timeFormat);
		dateFormatGMT.setTimeZone(getUTCTimeZone());
		return dateFormatGMT.format(time);
	}

	public static String MakeSQLTime(Date date) {
		SimpleDateFormat dateFormatGMT = new SimpleDateFormat(timeFormat);
		dateFormatGMT.setTimeZone(getUTCTimeZone());
		return dateFormatGMT.format(date);
	}

	public static Date ParseSQLTime(String time) {

		Date date = null;
		if (time != null) {
			try {
				SimpleDateFormat dateFormatGMT = new SimpleDateFormat(timeFormat);
				dateFormatGMT.setTimeZone(getUTCTimeZone());
				// Returns null for a null input or for a string that does not match timeFormat.
				date = dateFormatGMT.parse(time);
			} catch (ParseException e) {

			}
		}
		return date;
	}

	public static String dateToString(Date date) {

		// Uses the default zone, unlike MakeSQLTime, so the two string forms are not
		// interchangeable.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		return format.format(date);
	}

	public static Date stringToDate(String sDate) {

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(sDate);
		} catch (ParseException e) {
		}
		return date;
	}

	// ********************************************************************************
	//                                  Static Date Manips
	// ********************************************************************************

	public static Date getTimeSlotHour(Date time) {
		if (time == null) {
			return null;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:00:00");
		try {
			// The literal :00:00 replaces minutes and seconds and parsing drops milliseconds, so
			// 14:37:52.300 becomes 14:00:00.000 in the local zone.
			return fmt.parse(fmt.format(time));
		} catch (ParseException e) {
			return time;
		}
	}

	public static Date getTimeSlot15minutes(Date time) {
		if (time == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);

		int currentMinute = cal.get(Calendar.MINUTE);

		// 0 <= currentSlot < 4 * 15;
		int currentSlot = (int) ((Math.floor((currentMinute * 1.0) / 15.0)) * 15) % 60;

		// Now, replace the current minute of the calendar by the computed slot
		cal.set(Calendar.MINUTE, currentSlot);

		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:mm:00");
		try {
			// Formatting with :00 and parsing back also zeroes seconds and milliseconds, which
			// cal.set alone would keep.
			return fmt.parse(fmt.format(cal.getTime()));
		} catch (ParseException e) {
			// Not possible
		}
		return cal.getTime();
	}

	public static Date getCurrentTimeSlotHour() {
		return getTimeSlotHour(new Date());
	}

	public static Date getCurrentTimeSlot15minutes() {
		return getTimeSlot15minutes(new Date());
	}

	public static Date ReformatDate(String format, Date datetime) {
		if (datetime == null) {
			return null;
		}
		SimpleDateFormat fmt = new SimpleDateFormat(format);
		try {
			Calendar calendar = Calendar.getInstance();
			// Monday-first weeks make week-based patterns such as ww count weeks from Monday.
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			fmt.setCalendar(calendar);

			// Round trip: fields absent from the pattern take their parse defaults, so the result
			// is the start of the period; if parsing fails the original date is returned
			// unchanged.
			return fmt.parse(fmt.format(datetime));
		} catch (ParseException e) {
			return datetime;
		}
	}

	public static Date getTimeMatchingTimeFrame(int timeFrameType, Date time) {
		Date timeFrameTime = time;
		if (time == null) {
			return null;
		}
		// A code not listed leaves the time unchanged, the same as kTimeFrame_none.
		switch (timeFrameType) {
			case DateUtils.kTimeFrame_none:
				break;
			case DateUtils.kTimeFrame_15min:
				timeFrameTime = DateUtils.getTimeSlot15minutes(time);
				break;
			case DateUtils.kTimeFrame_1hr:
				timeFrameTime = DateUtils.getTimeSlotHour(time);
				break;
			case DateUtils.kTimeFrame_1day:
			case DateUtils.kTimeFrame_1day2:
				timeFrameTime = DateUtils.ReformatDate("yyyy/MM/dd 00:00:00", time);
				break;
			case DateUtils.kTimeFrame_1week: {
				timeFrameTime = DateUtils.ReformatDate("YYYY/ww/01 00:00:00", time);
				break;
			}
			case DateUtils.kTimeFrame_1month:
				timeFrameTime = DateUtils.ReformatDate("yyyy/MM/01 00:00:00", time);
				break;
		}
		return timeFrameTime;
	}

	public static String getStringDateDay(Date date) {

		// Returns an empty string rather than null for a null date.
		return date != null ? new SimpleDateFormat(kDateFormatDay).format(date) : "";
	}

	public static String getStringDateMonth(Date date) {

		return date != null ? new SimpleDateFormat(kDateFormatMonth).format(date) : "";
	}

	public static Date getDateDay(Date date) {

		return ReformatDate(kDateFormatDay, date);
	}

	public static Date getDateWeek(Date date) {

		return ReformatDate(kDateFormatWeek, date);
	}

	public static Date getDateMonth(Date date) {

		return ReformatDate(kDateFormatMonth, date);
	}

	public static String prepareDateForKey(int timeFrameType, Date time) {

		String s = "";

		if (time != null) {

			String dateFormat = "yyyyMMddHHmm";
			String extra = "";

			Date timeFrameTime = DateUtils.getTimeMatchingTimeFrame(timeFrameType, time);

			switch (timeFrameType) {
				case DateUtils.kTimeFrame_none:
					break;
				case DateUtils.kTimeFrame_15min:
					dateFormat = "yyyyMMddHHmm";
					extra = "15m";
					break;
				case DateUtils.kTimeFrame_1hr:
					dateFormat = "yyyyMMddHH";
					extra = "H";
					break;
				case DateUtils.kTimeFrame_1day:
				case DateUtils.kTimeFrame_1day2:
					dateFormat = "yyyyMMdd";
					extra = "D";
					break;
				case DateUtils.kTimeFrame_1week: {
					dateFormat = "YYYYww";
					extra = "W";
					break;
				}
				case DateUtils.kTimeFrame_1month:
					dateFormat = "yyyyMM";
					extra = "M";
					break;
			}

			// The prefix marks the frame so keys from different frames differ; for 15min at 14:37
			// the slot is 14:30 and the key is "15m" followed by the yyyyMMdd digits and 1430.
			// With kTimeFrame_none the key is the unprefixed yyyyMMddHHmm of the untouched time.
			s = extra + new SimpleDateFormat(dateFormat).format(timeFrameTime);
		}

		return s;
	}

	public static TimeZone getUTCTimeZone() {

		return TimeZone.getTimeZone("GMT");
	}

	public static Calendar getUTCCalendar() {

		return Calendar.getInstance(getUTCTimeZone());
	}
}
