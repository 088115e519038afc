package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's AdListener (Google Mobile Ads). As in the library, every event is
 * ignored unless a subclass overrides it.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
