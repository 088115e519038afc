package com.briravex.batterynotifier;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Interstitial ads before settings screens and a banner in the view named ads of each screen. Ads
 * set cookies, so they load only once the data policy has been accepted, and never for users who
 * can use the pro features.
 */
public class AdsUtilities {
	private static boolean areAdsAllowed(Context pContext) {
		return isCookiesConsentObtained(pContext) && ! Main.getInstance().canUseProFeatures();
	}

	/**
	 * The consent is stored by the data policy screen that Main shows on first start.
	 */
	public static boolean isCookiesConsentObtained(Context pContext) {
		return ApplicationPreferences.getBoolean(pContext, "cookies-consent-obtained", false);
	}

	/**
	 * Null when ads are not allowed; showInterstitialAd accepts that.
	 */
	public static InterstitialAd loadInterstitialAd(Activity pActivity) {
		if (! areAdsAllowed(pActivity)) return null;
		InterstitialAd ad = new InterstitialAd(pActivity);
		ad.loadAd(new AdRequest.Builder().build());
		return ad;
	}

	/**
	 * pListener.onAdClosed always runs: after the ad is closed, or at once when no ad is shown.
	 */
	public static void showInterstitialAd(Activity pActivity, final InterstitialAd pAd, final AdListener pListener) {
		if ((pAd != null) && pAd.isLoaded() && areAdsAllowed(pActivity)) {
			pAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					// A shown ad is used up, so the next one is requested for the next time.
					pAd.loadAd(new AdRequest.Builder().build());
					pListener.onAdClosed();
				}
			});
			pAd.show();
		} else {
			pListener.onAdClosed();
		}
	}

	private static ViewGroup getBannerPlace(Activity pActivity) {
		return (ViewGroup) pActivity.findViewById(R.id.ads);
	}

	private static AdView getBanner(Activity pActivity) {
		ViewGroup place = getBannerPlace(pActivity);
		return (place.getChildCount() > 0) ? (AdView) place.getChildAt(0) : null;
	}

	/**
	 * Removes the banner when ads are not allowed (any more), or starts loading one when there is
	 * none yet. The place stays hidden until pListener reports a loaded ad.
	 */
	public static void setAdsVisibility(Activity pActivity, AdLoadedListener pListener) {
		if (! areAdsAllowed(pActivity)) {
			destroyAds(pActivity);
			getBannerPlace(pActivity).setVisibility(View.GONE);
		} else if (getBanner(pActivity) == null) {
			getBannerPlace(pActivity).setVisibility(View.GONE);
			AdView banner = new AdView(pActivity);
			banner.setAdListener(pListener);
			getBannerPlace(pActivity).addView(banner);
			banner.loadAd(new AdRequest.Builder().build());
		}
	}

	public static void pauseAds(Activity pActivity) {
		AdView banner = getBanner(pActivity);
		if (banner != null) banner.pause();
	}

	public static void resumeAds(Activity pActivity) {
		AdView banner = getBanner(pActivity);
		if (banner != null) banner.resume();
	}

	public static void destroyAds(Activity pActivity) {
		AdView banner = getBanner(pActivity);
		if (banner != null) {
			banner.destroy();
			getBannerPlace(pActivity).removeView(banner);
		}
	}
}
