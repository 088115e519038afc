package com.briravex.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtilities {
	/**
	 * Builds a query string such as "title=Battery+charged&body=100%25" from UTF-8 encoded keys
	 * and values. Returns null when the encoding is not available.
	 */
	public static String encode(Map<String,String> parameters) {
		try {
			StringBuilder result = new StringBuilder();
			for (Map.Entry<String,String> parameter : parameters.entrySet()) {
				if (result.length() > 0) result.append('&');
				result.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
			}
			return result.toString();
		} catch (UnsupportedEncodingException e) {
			LogUtilities.show(UrlUtilities.class, e);
			return null;
		}
	}
}
