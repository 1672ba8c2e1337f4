package com.calnotor.ocp.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.calnotor.ocp.common.exception.ServiceException;

/** Date helpers; "today" is the current date at 00:00. */
public class DateUtils {

	public static Date gettoday() {
		// Midnight in the JVM's default time zone.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Today as yyyy-MM-dd. */
	public static String getTodayStr() {
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static Date addDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Rolls over month and year ends; negative days go back.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/** 1 = Sunday ... 7 = Saturday. */
	public static int getDayOfWeek(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	/** "0" = Sunday ... "6" = Saturday (the saleweek code of the rules). */
	public static String getWeek(Date date) {
		// Calendar counts Sunday as 1, so subtracting 1 gives 0..6.
		return String.valueOf(getDayOfWeek(date) - 1);
	}

	/** Parses with the first pattern that fits the whole text. */
	public static Date parseDate(String text, String... patterns) {
		for (String p : patterns) {
			SimpleDateFormat fmt = new SimpleDateFormat(p);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = fmt.parse(text, pos);
			// The index check requires the whole text to be consumed; a plain parse would accept
			// trailing characters. Empty text always throws.
			if (d != null && pos.getIndex() == text.length()) {
				return d;
			}
			// next pattern
		}
		throw new ServiceException("50005", "{0} [{1}] is invalid", "date", text);
	}

	/** Whole calendar days from start to end (negative when end is earlier). */
	public static long getDaysBetween(Date start, Date end) {
		Calendar a = Calendar.getInstance();
		a.setTime(start);
		Calendar b = Calendar.getInstance();
		b.setTime(end);
		// Adding each date's own zone and DST offset counts local calendar days, so 23:00 to 01:00
		// the next day is 1. floorDiv keeps dates before 1970 on the right day.
		long offA = a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
		long offB = b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
		long dayA = Math.floorDiv(start.getTime() + offA, TimeUnit.DAYS.toMillis(1));
		long dayB = Math.floorDiv(end.getTime() + offB, TimeUnit.DAYS.toMillis(1));
		return dayB - dayA;
	}
}
