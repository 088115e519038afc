package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ads library's banner AdView (Google Mobile Ads). It loads no ad: every request
 * ends in onAdFailedToLoad with ERROR_CODE_NO_FILL, and the view stays empty.
 */
public class AdView extends View {
	private AdListener iListener = null;

	public AdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		iListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (iListener != null) iListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
	}

	// With no ad loaded there is nothing to pause, resume or release.
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
