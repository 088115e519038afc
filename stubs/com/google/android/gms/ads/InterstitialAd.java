package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads library's InterstitialAd (Google Mobile Ads). It loads no ad: every request
 * ends in onAdFailedToLoad with ERROR_CODE_NO_FILL, so isLoaded stays false.
 */
public class InterstitialAd {
	private AdListener iListener = null;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener listener) {
		iListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (iListener != null) iListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
	}

	public boolean isLoaded() {
		return false;
	}

	/**
	 * Like the library with no loaded ad, this shows nothing.
	 */
	public void show() {
	}
}
