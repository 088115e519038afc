package com.briravex.batterynotifier;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.briravex.dialogs.ListSelectionDialog;

import java.util.List;

/**
 * Settings screen for the status-bar notification: whether it is shown, its icon, and what it
 * tells. The check boxes store themselves and MainService refreshes the notification on every
 * change; the icon choices are made through dialogs and stored here.
 */
public class NotificationPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.notification_preferences);
		initializePreferences();
	}

	private void initializePreferences() {
		findPreference("show-statusbar-notification").setOnPreferenceChangeListener(this);
		// The same "off" texts as on the main settings screen: from Oreo on the notification is
		// shown anyway.
		((CheckBoxPreference) findPreference("show-statusbar-notification")).setSummaryOff(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? R.string.show_statusbar_notification_off_pre_oreo : R.string.show_statusbar_notification_off_oreo);
		findPreference("show-icon-at-status-bar").setOnPreferenceClickListener(this);
		findPreference("battery-icon-style").setOnPreferenceClickListener(this);
		// Lockscreen visibility exists from Lollipop on, so the option is removed before.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getPreferenceScreen().removePreference(findPreference("hide-notification-from-secure-lockscreen"));
		setShowIconAtStatusBarSummary();
		setBatteryIconStyleSummary();
	}

	private void setShowIconAtStatusBarSummary() {
		findPreference("show-icon-at-status-bar").setSummary(ApplicationPreferences.Notifications.Icon.getValueDescription(getActivity(),
				ApplicationPreferences.getString(getActivity(), "show-icon-at-status-bar", ApplicationPreferences.SHOW_ICON_AT_STATUS_BAR_DEFAULT)));
	}

	private void setBatteryIconStyleSummary() {
		findPreference("battery-icon-style").setSummary(ApplicationPreferences.Notifications.Icon.Styles.getValueDescription(getActivity(),
				ApplicationPreferences.getString(getActivity(), "battery-icon-style", ApplicationPreferences.BATTERY_ICON_STYLE_DEFAULT)));
	}

	/**
	 * Offers the values with the stored one preselected, and stores the one accepted under the
	 * preference's key.
	 */
	private void selectValue(final Preference preference, List<String> descriptions, List<String> values, String defaultValue) {
		ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), descriptions, values,
				ApplicationPreferences.getString(getActivity(), preference.getKey(), defaultValue));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				ApplicationPreferences.putString(getActivity(), preference.getKey(), ((ListSelectionDialog) d).getSelected());
				setShowIconAtStatusBarSummary();
				setBatteryIconStyleSummary();
			}
		});
		// A null listener makes Cancel only dismiss the dialog, leaving the value unchanged.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ("show-icon-at-status-bar".equals(preference.getKey())) {
			selectValue(preference, ApplicationPreferences.Notifications.Icon.getAvailableValuesDescriptions(getActivity()),
					ApplicationPreferences.Notifications.Icon.getAvailableValues(), ApplicationPreferences.SHOW_ICON_AT_STATUS_BAR_DEFAULT);
		} else if ("battery-icon-style".equals(preference.getKey())) {
			selectValue(preference, ApplicationPreferences.Notifications.Icon.Styles.getAvailableValuesDescriptions(getActivity()),
					ApplicationPreferences.Notifications.Icon.Styles.getAvailableValues(), ApplicationPreferences.BATTERY_ICON_STYLE_DEFAULT);
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("show-statusbar-notification".equals(preference.getKey())) {
			// Saved before MainService is started, so needsToBeRun reads the new value. When it
			// leaves nothing to do, the running service stops itself on the change.
			ApplicationPreferences.putBoolean(getActivity(), "show-statusbar-notification", (Boolean) newValue);
			MainService.startService(getActivity());
		}
		return true;
	}
}
