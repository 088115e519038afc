package com.briravex.batterynotifier;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Listens to the banner of one screen and shows its place once an ad has loaded there.
 */
public class AdLoadedListener extends AdListener {
	private final Activity iActivity;

	public AdLoadedListener(Activity pActivity) {
		iActivity = pActivity;
	}

	@Override
	public void onAdLoaded() {
		iActivity.findViewById(R.id.ads).setVisibility(View.VISIBLE);
	}
}
