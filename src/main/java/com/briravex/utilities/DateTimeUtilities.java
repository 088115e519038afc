package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtilities {
	/**
	 * The time of day in the device's 12 or 24 hour format, with seconds only when asked.
	 */
	public static String getStringTime(Context context, long time, boolean seconds) {
		if (seconds) return DateFormat.format(DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a", time).toString();
		return DateFormat.getTimeFormat(context).format(new Date(time));
	}

	/**
	 * The format resource takes the device's short date as %1$s and the time of day as %2$s, so
	 * each language chooses their order, e.g. "%1$s %2$s".
	 */
	public static String getStringDateTime(Context context, int format, long time, boolean seconds) {
		return context.getString(format, DateFormat.getDateFormat(context).format(new Date(time)), getStringTime(context, time, seconds));
	}

	public static boolean refersToSameDay(long time1, long time2) {
		Calendar calendar1 = Calendar.getInstance(), calendar2 = Calendar.getInstance();
		calendar1.setTimeInMillis(time1);
		calendar2.setTimeInMillis(time2);
		return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) && (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));
	}
}
