package com.briravex.batterynotifier;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import store.LicenseServer;

/**
 * The application object. It prepares the preferences and the notification channel, asks for the
 * data policy consent on first start, and answers every question about the pro version.
 */
public class Main extends Application {
	private static final String ASSETS_URL = "file:///android_asset/";
	private static final String NOTIFICATION_CHANNEL_ID = "background-processes";
	private static final int REQUEST_PERMISSIONS = 301;

	private static Main iInstance = null;

	private InAppPurchaseObserver iInAppPurchaseObserver;
	private final ScreensTracker iScreensTracker = new ScreensTracker();
	private boolean iTerminated = false;
	/**
	 * Permissions are asked for once per process, so a refusal does not bring the request back on
	 * every resume.
	 */
	private boolean iPermissionsRequested = false;

	public static Main getInstance() {
		return iInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
		ApplicationPreferences.initialize(this);
		// The status-bar notification of MainService is posted on this channel, which exists from
		// Android 8 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.background_processes), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		registerActivityLifecycleCallbacks(iScreensTracker);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		LogUtilities.show(this, "Application created");
	}

	/**
	 * Until the data policy is accepted, the policy screen is shown and the service may not run.
	 * Accepting stores true under the consent key; cancelling terminates the app. Once accepted, a
	 * chosen sound on external storage needs the read permission, asked for here.
	 */
	public boolean checkRunnable(Activity pActivity) {
		if (! AdsUtilities.isCookiesConsentObtained(pActivity)) {
			HtmlActivity.show(pActivity, getLocalizedAssetPath(pActivity, "user-data-policy", ".html", "user-data-policy/user-data-policy.html"), "cookies-consent-obtained", R.string.accept_button, R.string.cancel_button, true);
			return false;
		}
		if (! iPermissionsRequested) {
			iPermissionsRequested = true;
			String[] sounds = new String[] {
				ApplicationPreferences.getString(pActivity, "battery-charged-sound", null),
				ApplicationPreferences.getString(pActivity, "battery-discharged-sound", null),
				ApplicationPreferences.getString(pActivity, "device-plugged-to-charged-sound", null),
				ApplicationPreferences.getString(pActivity, "device-unplugged-from-charged-sound", null)
			};
			// The helper also answers true for a permission already granted, so that case is
			// ruled out first. Otherwise the service waits for the answer.
			if ((! PermissionUtilities.permissionGranted(pActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) && PermissionUtilities.requestExternalMediaReadPermissionIfNeeded(pActivity, sounds, REQUEST_PERMISSIONS)) return false;
		}
		return true;
	}

	public boolean onRequestPermissionsResult(Activity pActivity, int pRequestCode, String[] pPermissions, int[] pGrantResults) {
		if (pRequestCode != REQUEST_PERMISSIONS) return false;
		LogUtilities.show(this, String.format("Permissions requested on start %s granted", PermissionUtilities.permissionsGranted(pPermissions, pGrantResults) ? "have been" : "haven't been"));
		return true;
	}

	public boolean onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		return iInAppPurchaseObserver.onActivityResult(pRequestCode, pResultCode, pData);
	}

	/**
	 * Stops the service and closes every screen of the app. terminated() stays true until the last
	 * screen is gone, so a later start runs normally.
	 */
	public void terminate() {
		LogUtilities.show(this, "Terminating the application");
		iTerminated = true;
		MainService.stopService(this);
		iScreensTracker.closeAll();
	}

	public boolean terminated() {
		return iTerminated;
	}

	public boolean canBuyProVersion() {
		return iInAppPurchaseObserver.isBillingAvailable();
	}

	public boolean hasPayedFor() {
		return iInAppPurchaseObserver.isProVersionPurchased();
	}

	public void buyProVersion(Activity pActivity) {
		iInAppPurchaseObserver.purchaseProVersion(pActivity);
	}

	public boolean canUseProFeatures() {
		return hasPayedFor() || isRegistrationKeyValid();
	}

	/**
	 * Tells that the chosen option needs the pro version, offering to buy it where the store can
	 * sell it.
	 */
	public void showProFunctionDialog(final Activity pActivity) {
		ShowMessageDialog dialog = new ShowMessageDialog(pActivity, pActivity.getString(R.string.pro_function_description));
		dialog.setTitle(R.string.information);
		if (canBuyProVersion()) dialog.setButton(DialogInterface.BUTTON_POSITIVE, pActivity.getString(R.string.buy_pro_version), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface pDialog, int pWhich) {
				buyProVersion(pActivity);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, pActivity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * Names of the Google accounts the app can see. From Android 8 on, only those picked in the
	 * system account chooser are visible.
	 */
	public String[] getRegistrationAvailableAccounts() {
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
		return names;
	}

	public void clearRegistrationData() {
		ApplicationPreferences.removeKey(this, "pro-account");
		ApplicationPreferences.removeKey(this, "pro-key");
	}

	/**
	 * The licence server decides on the stored account and key.
	 */
	public boolean isRegistrationKeyValid() {
		return LicenseServer.verify(ApplicationPreferences.getString(this, "pro-account", null), ApplicationPreferences.getString(this, "pro-key", null));
	}

	public void showChangelog(Activity pActivity) {
		HtmlViewerDialog dialog = new HtmlViewerDialog(pActivity, getLocalizedAssetPath(pActivity, "changelog", ".html", "changelog/changelog.html"));
		dialog.setTitle(R.string.changelog);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, pActivity.getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * The URL of pFolder/LANGUAGE pExtension (for example "licenses/es.html") when the assets hold
	 * one for the current language, otherwise of pDefault, a path inside the assets.
	 */
	@SuppressWarnings("deprecation")
	public String getLocalizedAssetPath(Context pContext, String pFolder, String pExtension, String pDefault) {
		String name = pContext.getResources().getConfiguration().locale.getLanguage() + pExtension;
		try {
			if (Arrays.asList(pContext.getAssets().list(pFolder)).contains(name)) return ASSETS_URL + pFolder + "/" + name;
		} catch (IOException e) {
			LogUtilities.show(this, e);
		}
		return ASSETS_URL + pDefault;
	}

	/**
	 * Keeps the app's open screens, so terminate can close them all.
	 */
	private class ScreensTracker implements ActivityLifecycleCallbacks {
		private final List<Activity> iScreens = new ArrayList<Activity>();

		public void closeAll() {
			for (Activity screen : new ArrayList<Activity>(iScreens)) screen.finish();
		}

		@Override
		public void onActivityCreated(Activity pActivity, Bundle pSavedInstanceState) {
			iScreens.add(pActivity);
		}

		@Override
		public void onActivityDestroyed(Activity pActivity) {
			iScreens.remove(pActivity);
			// With the last screen gone, a terminated app is fully closed.
			if (iScreens.isEmpty()) iTerminated = false;
		}

		// Only creation and destruction matter here.
		@Override public void onActivityStarted(Activity pActivity) { }
		@Override public void onActivityResumed(Activity pActivity) { }
		@Override public void onActivityPaused(Activity pActivity) { }
		@Override public void onActivityStopped(Activity pActivity) { }
		@Override public void onActivitySaveInstanceState(Activity pActivity, Bundle pOutState) { }
	}
}
