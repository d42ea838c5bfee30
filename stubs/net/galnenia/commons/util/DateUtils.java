// Stand-in for the maker's library (net.galnenia.commons), written from this project's calls.
package net.galnenia.commons.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
	private DateUtils() {
	}

	public static String getDefaultDateFormat() {
		return "yyyy-MM-dd";
	}

	public static String getDefaultTimeFormat() {
		return "HH:mm:ss";
	}

	public static String getDefaultFormat() {
		return "yyyy-MM-dd HH:mm:ss";
	}

	public static Date addMinute(Date date, int minutes) {
		return new Date(date.getTime() + minutes * 60000L);
	}

	public static String toString(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/** The date only, in the default date format. */
	public static String toString(Date date) {
		return toString(date, getDefaultDateFormat());
	}

	/** Today. */
	public static java.sql.Date getSQLDate() {
		return new java.sql.Date(System.currentTimeMillis());
	}

	private static int now(int field) {
		return Calendar.getInstance().get(field);
	}

	public static int getYear() {
		return now(Calendar.YEAR);
	}

	/** The month of now, 0-based as in Calendar. */
	public static int getMonth() {
		return now(Calendar.MONTH);
	}

	/** The day of the month of now. */
	public static int getDate() {
		return now(Calendar.DAY_OF_MONTH);
	}

	public static int getHour() {
		return now(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute() {
		return now(Calendar.MINUTE);
	}

	public static int getSecond() {
		return now(Calendar.SECOND);
	}
}
