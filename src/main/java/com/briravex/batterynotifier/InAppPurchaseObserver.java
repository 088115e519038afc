package com.briravex.batterynotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

import store.StoreBilling;

/**
 * Keeps what the store tells about billing: whether it is available and whether the pro version
 * has been bought. Each change is broadcast, so open screens can update their menus and ads.
 */
public class InAppPurchaseObserver implements StoreBilling.Listener {
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";

	private static final String PRO_VERSION_PRODUCT_ID = "pro-version";
	/**
	 * The store's purchase screen answers through onActivityResult with this code.
	 */
	private static final int REQUEST_PURCHASE_PRO_VERSION = 302;

	private final Context iContext;
	private final StoreBilling iBilling;
	private boolean iBillingAvailable = false;
	private boolean iProVersionPurchased = false;

	public InAppPurchaseObserver(Context pContext) {
		iContext = pContext;
		iBilling = new StoreBilling(pContext, this);
		iBilling.connect();
	}

	public boolean isBillingAvailable() {
		return iBillingAvailable;
	}

	public boolean isProVersionPurchased() {
		return iProVersionPurchased;
	}

	public void purchaseProVersion(Activity pActivity) {
		iBilling.launchPurchaseFlow(pActivity, PRO_VERSION_PRODUCT_ID, REQUEST_PURCHASE_PRO_VERSION);
	}

	/**
	 * True when the result belongs to the purchase flow; the store then reports its outcome
	 * through onPurchaseFinished.
	 */
	public boolean onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		if (pRequestCode != REQUEST_PURCHASE_PRO_VERSION) return false;
		iBilling.handlePurchaseResult(pResultCode, pData);
		return true;
	}

	@Override
	public void onBillingAvailabilityChanged(boolean pAvailable) {
		LogUtilities.show(this, String.format("Billing %s available", pAvailable ? "is" : "isn't"));
		iBillingAvailable = pAvailable;
		iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED));
		// Purchases can only be read while billing is available.
		if (pAvailable) setProVersionPurchased(iBilling.isPurchased(PRO_VERSION_PRODUCT_ID));
	}

	@Override
	public void onPurchaseFinished(String pProductId, boolean pPurchased) {
		LogUtilities.show(this, String.format("Purchase of '%s' ended %s", pProductId, pPurchased ? "paid" : "unpaid"));
		if (PRO_VERSION_PRODUCT_ID.equals(pProductId)) setProVersionPurchased(pPurchased);
	}

	private void setProVersionPurchased(boolean pPurchased) {
		if (iProVersionPurchased != pPurchased) {
			iProVersionPurchased = pPurchased;
			iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED));
		}
	}
}
