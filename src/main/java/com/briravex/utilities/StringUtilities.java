package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtilities {
	private static final String ELLIPSIS = "\u2026";

	/**
	 * Null entries are left out, so callers can blank entries they do not want listed. The last
	 * two entries are joined with lastSeparator, e.g. "a, b and c".
	 */
	public static String join(List<String> values, String separator, String lastSeparator) {
		List<String> parts = new ArrayList<String>();
		for (String value : values) if (value != null) parts.add(value);
		StringBuilder result = new StringBuilder();
		for (int i = 0, size = parts.size(); i < size; i++) {
			if (i > 0) result.append((i == size - 1) ? lastSeparator : separator);
			result.append(parts.get(i));
		}
		return result.toString();
	}

	public static String join(List<String> values, String separator) {
		return join(values, separator, separator);
	}

	public static String join(String[] values, String separator, String lastSeparator) {
		return join(Arrays.asList(values), separator, lastSeparator);
	}

	public static String join(String[] values, String separator) {
		return join(Arrays.asList(values), separator, separator);
	}

	public static boolean isLong(String value) {
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Cuts a text longer than max characters, ending it with an ellipsis so that the result is
	 * max characters long.
	 */
	public static String reduce(String value, int max) {
		if (value.length() <= max) return value;
		return value.substring(0, max - ELLIPSIS.length()) + ELLIPSIS;
	}

	public static String ucFirst(String value) {
		// An empty text, as from an empty stored list, is returned as is.
		if (value.isEmpty()) return value;
		return value.substring(0, 1).toUpperCase() + value.substring(1);
	}
}
