package com.briravex.utilities;

import android.util.Log;

/**
 * Writes to logcat with the full class name of the caller as the tag.
 */
public class LogUtilities {
	public static void show(Class<?> source, String message) {
		Log.d(source.getName(), message);
	}

	public static void show(Object source, String message) {
		show(source.getClass(), message);
	}

	public static void show(Class<?> source, Throwable throwable) {
		Log.e(source.getName(), throwable.toString(), throwable);
	}

	public static void show(Object source, Throwable throwable) {
		show(source.getClass(), throwable);
	}
}
