package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's AdRequest (Google Mobile Ads): a request for one ad, built with
 * its Builder.
 */
public class AdRequest {
	/**
	 * The library's code for "no ad to serve", the only answer the stand-ins give.
	 */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
