/*
 * Builds the app's main settings screen from a preference XML resource, keeps the summaries of its
 * top entries in step with stored values, and sends clicks to sub-screens, dialogs or other
 * activities. onCreate inflates the entries, registers this fragment as their click and change
 * listener, and loads an interstitial ad. onResume then rewrites the summaries each time the
 * screen becomes active. Sub-screens are swapped in from the ad listener's onAdClosed callback.
 * The in-call silencing switch is tied to the phone-state permission: turning it on requests the
 * permission, and the permission result writes both the stored flag and the checkbox.
 */
package com.briravex.batterynotifier;

import android.Manifest;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.utilities.PermissionUtilities;

public class MainPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private static final String SILENCE_ALARMS_SETTINGS_KEY = "silence-alarms-settings";
	private static final String BATTERY_CHARGED_KEY = "battery-charged";
	private static final String BATTERY_DISCHARGED_KEY = "battery-discharged";
	private static final String DEVICE_PLUGGED_TO_CHARGER_KEY = "device-plugged-to-charger";
	private static final String DEVICE_UNPLUGGED_FROM_CHARGER_KEY = "device-unplugged-from-charger";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	private static final String USER_DATA_POLICY_KEY = "user-data-policy";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	private static final String APP_VERSION_KEY = "app-version";
	/**
	 * Clicks on the version entry are counted, and every seventh click (the 7th, 14th, 21st and so
	 * on) can open the promo code prompt.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;

	/**
	 * Request code for the phone-state permission, matched again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PHONE_STATE_PERMISSION = 201;

	/**
	 * Passed to the activity's startActivityForResult, so the result is delivered to the activity
	 * rather than to this fragment.
	 */
	private static final int DISPLAY_USER_DATA_PRIVACY_ACTIVITY = 101;

	/**
	 * Loaded once in onCreate and handed to every openFragment call made by this instance.
	 */
	private InterstitialAd iInterstitialAd;
	/**
	 * Kept only in memory, so the count starts again at zero whenever the fragment is recreated.
	 */
	private int iAppVersionKeyClicks = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initializePreferences, because every findPreference call there looks up
		// entries in the hierarchy inflated here.
		addPreferencesFromResource(R.xml.main_preferences);
		initializePreferences();
		iInterstitialAd = AdsUtilities.loadInterstitialAd(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summaries are rebuilt on every resume, not just once, so they match the stored
		// values each time the screen comes back into view.
		getActivity().setTitle(R.string.settings);
		setShowNotificationAtStatusBarSummary();
		setBatteryChargedMonitorizedSummary();
		setBatteryDischargedMonitorizedSummary();
		setDevicePluggedToChargerMonitorizedSummary();
		setDeviceUnpluggedFromChargerMonitorizedSummary();
		// While the stored in-call flag is on, the permission request is repeated on each resume.
		if (ApplicationPreferences.getBoolean(getActivity(), "silence-sounds-while-in-call", ApplicationPreferences.SILENCE_SOUNDS_WHILE_IN_CALL_DEFAULT)) {
			PermissionUtilities.requestPermission(getActivity(), Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE_PERMISSION);
		}
	}

	private void setShowNotificationAtStatusBarSummary() {
		// Picks one of three texts: the "on" text when enabled; otherwise the pre-Oreo text below
		// API 26, or the Oreo text on API 26 and above.
		findPreference("show-statusbar-notification").setSummary(ApplicationPreferences.getBoolean(getActivity(), "show-statusbar-notification", ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_DEFAULT) ? R.string.show_statusbar_notification_on : (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? R.string.show_statusbar_notification_off_pre_oreo : R.string.show_statusbar_notification_off_oreo));
	}

	private void setBatteryChargedMonitorizedSummary() {
		// The disabled check comes first, so it overrides percent mode. With the feature enabled,
		// percent mode on and a stored value of 90, the summary is the percent string formatted
		// with 90.
		if (!ApplicationPreferences.getBoolean(getActivity(), "enable-battery-charged-notifications", ApplicationPreferences.ENABLE_BATTERY_CHARGED_NOTIFICATIONS_DEFAULT)) {
			findPreference(BATTERY_CHARGED_KEY).setSummary(R.string.monitorization_is_disabled);
		} else if (ApplicationPreferences.getBoolean(getActivity(), "enable-percent-instead-of-full-charge-stat", ApplicationPreferences.ENABLE_PERCENT_INSTEAD_OF_FULL_CHARGE_STAT_DEFAULT)) {
			findPreference(BATTERY_CHARGED_KEY).setSummary(getString(R.string.percent_of_full_charge_value, ApplicationPreferences.getInteger(getActivity(), "battery-charged-percent", ApplicationPreferences.BATTERY_CHARGED_PERCENT_DEFAULT)));
		} else {
			findPreference(BATTERY_CHARGED_KEY).setSummary(R.string.enable_percent_instead_of_full_charge_stat_off);
		}
	}

	private void setBatteryDischargedMonitorizedSummary() {
		if (!ApplicationPreferences.getBoolean(getActivity(), "enable-battery-discharged-notifications", ApplicationPreferences.ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_DEFAULT)) {
			findPreference(BATTERY_DISCHARGED_KEY).setSummary(R.string.monitorization_is_disabled);
		} else {
			// Only the enabled case shows a number, taken from the stored discharge percent or its
			// default.
			findPreference(BATTERY_DISCHARGED_KEY).setSummary(getString(R.string.percent_of_full_discharge_value, ApplicationPreferences.getInteger(getActivity(), "battery-discharged-percent", ApplicationPreferences.BATTERY_DISCHARGED_PERCENT_DEFAULT)));
		}
	}

	private void setDevicePluggedToChargerMonitorizedSummary() {
		// A plain on/off summary; the plug and unplug entries share the same two strings.
		findPreference(DEVICE_PLUGGED_TO_CHARGER_KEY).setSummary(ApplicationPreferences.getBoolean(getActivity(), "enable-device-plugged-to-charger-notification", ApplicationPreferences.ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_DEFAULT) ? R.string.monitorization_is_enabled : R.string.monitorization_is_disabled);
	}

	private void setDeviceUnpluggedFromChargerMonitorizedSummary() {
		findPreference(DEVICE_UNPLUGGED_FROM_CHARGER_KEY).setSummary(ApplicationPreferences.getBoolean(getActivity(), "enable-device-unplugged-from-charger-notification", ApplicationPreferences.ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_DEFAULT) ? R.string.monitorization_is_enabled : R.string.monitorization_is_disabled);
	}

	private void initializePreferences() {
		findPreference("show-statusbar-notification").setOnPreferenceClickListener(this);
		findPreference("silence-sounds-if-wearable-connected-key").setOnPreferenceChangeListener(this);
		// Below API 18 the wearable entry is removed from the silence category. Its change
		// listener was attached on the line above, but the entry is no longer shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ((PreferenceCategory) findPreference(SILENCE_ALARMS_SETTINGS_KEY)).removePreference(findPreference("silence-sounds-if-wearable-connected-key"));
		findPreference("silence-sounds-if-screen-on").setOnPreferenceChangeListener(this);
		findPreference("silence-sounds-while-in-call").setOnPreferenceChangeListener(this);
		// Devices without the telephony feature lose the in-call entry altogether.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			((PreferenceCategory) findPreference(SILENCE_ALARMS_SETTINGS_KEY)).removePreference(findPreference("silence-sounds-while-in-call"));
		}
		findPreference("temperature-format").setOnPreferenceClickListener(this);
		findPreference(BATTERY_CHARGED_KEY).setOnPreferenceClickListener(this);
		findPreference(BATTERY_DISCHARGED_KEY).setOnPreferenceClickListener(this);
		findPreference(DEVICE_PLUGGED_TO_CHARGER_KEY).setOnPreferenceClickListener(this);
		findPreference(DEVICE_UNPLUGGED_FROM_CHARGER_KEY).setOnPreferenceClickListener(this);
		findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
		findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
		findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		// Appends a space and the pro label to the summary from the XML. This runs once per
		// onCreate, so the suffix is added only once per instance.
		if (Main.getInstance().canUseProFeatures()) findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
		findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
		setTemperatureFormatSummary();
	}

	private void setTemperatureFormatSummary() {
		findPreference("temperature-format").setSummary(ApplicationPreferences.Temperature.getTemperatureFormat(getActivity()));
	}

	/**
	 * The parameters are final so the anonymous listener can capture them. The new fragment
	 * replaces the list container, and it is added to the back stack under its class name, which
	 * also serves as its tag, so Back removes it.
	 */
	private void openFragment(final Fragment fragment, final CharSequence title) {
		AdsUtilities.showInterstitialAd(getActivity(), iInterstitialAd, new AdListener() {
			@Override
			public void onAdClosed() {
				getFragmentManager().beginTransaction().replace(android.R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
				// The title is set after commit, once the swap has been queued.
				getActivity().setTitle(title);
			}
		});
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onPreferenceClick(Preference preference) {
		// Each branch is chosen by the preference key. The method always returns false at the end.
		if ("show-statusbar-notification".equals(preference.getKey())) {
			openFragment(new NotificationPreferencesFragment(), preference.getTitle());
		} else if ("temperature-format".equals(preference.getKey())) {
			// The dialog receives the format labels, their values and the current value. The
			// positive button stores the chosen value, and the negative button has no listener.
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), ApplicationPreferences.Temperature.getAvailableTemperatureFormatStrings(getActivity()), ApplicationPreferences.Temperature.getAvailableTemperatureFormats(getActivity()), ApplicationPreferences.Temperature.getTemperatureFormatValue(getActivity()));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The callback's dialog argument is cast back to ListSelectionDialog to read
					// the selection, and the summary is refreshed right after.
					ApplicationPreferences.Temperature.setTemperatureFormat(getActivity(), ((ListSelectionDialog) dialog).getSelected());
					setTemperatureFormatSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			dialog.show();
		} else if (BATTERY_CHARGED_KEY.equals(preference.getKey())) {
			openFragment(new BatteryChargedPreferencesFragment(), preference.getTitle());
		} else if (BATTERY_DISCHARGED_KEY.equals(preference.getKey())) {
			openFragment(new BatteryDischargedPreferencesFragment(), preference.getTitle());
		} else if (DEVICE_PLUGGED_TO_CHARGER_KEY.equals(preference.getKey())) {
			openFragment(new DevicePluggedToChargerPreferencesFragment(), preference.getTitle());
		} else if (DEVICE_UNPLUGGED_FROM_CHARGER_KEY.equals(preference.getKey())) {
			openFragment(new DeviceUnpluggedFromChargerPreferencesFragment(), preference.getTitle());
		} else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			// Adds the new-task flag to the view intent before it is started from the activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		} else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
			getActivity().startActivityForResult(new Intent(getActivity(), HtmlActivity.class).putExtra("url", "https://apps.example/android-apps-privacy.html#user-data-policy"), DISPLAY_USER_DATA_PRIVACY_ACTIVITY);
		} else if (CHANGELOG_KEY.equals(preference.getKey())) {
			Main.getInstance().showChangelog(getActivity());
		} else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
			// The license page path is resolved through Main from the "licenses" name, the ".html"
			// suffix and a full asset path.
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), Main.getInstance().getLocalizedAssetPath(getActivity(), "licenses", ".html", "licenses/licenses.html"));
			dialog.setTitle(R.string.free_software_licenses);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (OnClickListener) null);
			dialog.show();
		} else if (APP_VERSION_KEY.equals(preference.getKey())) {
			// The counter keeps rising after the user has paid; the prompt is only skipped in that
			// case.
			iAppVersionKeyClicks ++;
			if (((iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS) == 0) && (!Main.getInstance().hasPayedFor())) PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
		}
		// Returning false tells the framework the click was not consumed, so its default handling
		// still runs.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("silence-sounds-if-wearable-connected-key".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(getActivity(), preference.getKey(), (Boolean) newValue);
		} else if ("silence-sounds-if-screen-on".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(getActivity(), preference.getKey(), (Boolean) newValue);
		} else if ("silence-sounds-while-in-call".equals(preference.getKey())) {
			// The checkbox supplies a Boolean, which is unboxed here.
			boolean value = (Boolean) newValue;
			if (value) {
				// Turning the switch on without the permission requests it and rejects the change,
				// so the box stays unchecked until the permission result arrives. Turning it off
				// is always accepted.
				if (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
					PermissionUtilities.requestPermission(getActivity(), Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE_PERMISSION);
					return false;
				}
			}
			ApplicationPreferences.putBoolean(getActivity(), preference.getKey(), value);
		}
		return true;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes are ignored.
		if (requestCode == REQUEST_PHONE_STATE_PERMISSION) {
			// A denied or empty result counts as not granted, so false is stored and the feature
			// stays off.
			boolean granted = PermissionUtilities.permissionGranted(Manifest.permission.READ_PHONE_STATE, permissions, grantResults);
			ApplicationPreferences.putBoolean(getActivity(), "silence-sounds-while-in-call", granted);
			// The checkbox is updated only while the fragment is attached; the stored flag above
			// is written in either case.
			if (isAdded()) ((CheckBoxPreference) findPreference("silence-sounds-while-in-call")).setChecked(granted);
		}
	}
}
