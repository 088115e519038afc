/*
 * Converts between two millisecond clocks: wall-clock time from System.currentTimeMillis and
 * boot-relative time from SystemClock.elapsedRealtime, and measures how far a timestamp on either
 * clock is from now.
 */
package com.briravex.utilities;

import android.os.SystemClock;

public class TimeUtilities {
	public static long getCurrentTimeFromEllapsedTime(long time) {
		// Subtracts the timestamp's age from the wall clock; for example, with elapsedRealtime at
		// 10000 and time 4000, the result is six seconds before now.
		return System.currentTimeMillis() - (SystemClock.elapsedRealtime() - time);
	}
	
	public static long getEllapsedTimeFromCurrentTime(long time) {
		return SystemClock.elapsedRealtime() - (System.currentTimeMillis() - time);
	}
	
	public static long getEllapsedTime(long adjust) {
		return SystemClock.elapsedRealtime() + adjust;
	}
	
	public static long getEllapsedTime() {
		return getEllapsedTime(0);
	}
	
	public static long getDeltaFromEllapsedTime(long time) {
		return time - getEllapsedTime();
	}
	
	public static long getCurrentTime(long adjust) {
		return System.currentTimeMillis() + adjust;
	}
	
	public static long getCurrentTime() {
		return getCurrentTime(0);
	}
	
	public static long getDeltaFromCurrentTime(long time) {
		return time - getCurrentTime();
	}
}
