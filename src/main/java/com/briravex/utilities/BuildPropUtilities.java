package com.briravex.utilities;

import java.lang.reflect.Method;

import android.content.Context;

public class BuildPropUtilities {
	/**
	 * Reads a system property through the hidden android.os.SystemProperties class. An absent
	 * property gives an empty string, and null is returned when the class can't be used.
	 */
	public static String getProperty(Context context, String key) {
		try {
			Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class);
			return (String) get.invoke(null, key);
		} catch (Exception e) {
			LogUtilities.show(BuildPropUtilities.class, e);
			return null;
		}
	}
}
