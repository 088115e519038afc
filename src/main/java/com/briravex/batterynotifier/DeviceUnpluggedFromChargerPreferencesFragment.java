/*
 * Settings screen for the notification raised when the device is unplugged from a charger. After
 * the preference XML is loaded, the fragment registers itself as click or change listener on each
 * entry. It then removes entries that do not apply on this device and fills in summaries and
 * enabled states from ApplicationPreferences. Clicks open custom dialogs whose accept buttons
 * write back to ApplicationPreferences and refresh only the summaries and enabled states that
 * depend on the edited value. Switch and sound changes are stored directly in onPreferenceChange.
 * Because removed entries make findPreference return null, the refresh helpers for removable
 * entries check for null before use.
 */
package com.briravex.batterynotifier;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.view.View;

import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.MultiEditTextDialog.OnButtonStateChanged;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.List;

public class DeviceUnpluggedFromChargerPreferencesFragment extends PreferenceFragment implements OnPreferenceClickListener, OnPreferenceChangeListener {
	/**
	 * Request code passed with the media-read permission request made when a sound is picked, so
	 * that request's result can be told apart from others.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 202;
	
	/**
	 * Preference key that stays false until the user ticks the "don't show anymore" box on the
	 * charger warning; while false the warning can appear.
	 */
	private static final String HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY = "hide-monitorized-charger-warning-dialog";
	
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.device_unplugged_from_charger_preferences);
		// Must run after the XML is inflated, because every step looks entries up by key.
		initializePreferences();
	}
	
	/**
	 * Listeners are registered before any removal, because a removed entry can no longer be found
	 * by key.
	 */
	@SuppressLint("NewApi") private void initializePreferences () {
		findPreference("enable-device-unplugged-from-charger-notification").setOnPreferenceChangeListener(this);
		
		findPreference("device-unplugged-from-charger-monitorized-chargers").setOnPreferenceClickListener(this);
		
		findPreference("device-unplugged-from-charged-sound").setOnPreferenceChangeListener(this);
		
		findPreference("device-unplugged-from-charger-notification-volume").setOnPreferenceClickListener(this);
		
		findPreference("enable-device-unplugged-from-charger-play-notification-even-if-silenced").setOnPreferenceChangeListener(this);
		// From Lollipop on this entry is removed, so its availability helper later gets null and
		// does nothing; the volume summary shows system profiles instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getPreferenceScreen().removePreference(findPreference("enable-device-unplugged-from-charger-play-notification-even-if-silenced"));
		
		findPreference("device-unplugged-from-charger-vibrate").setOnPreferenceClickListener(this);
		
		findPreference("device-unplugged-from-charger-vibration-pattern").setOnPreferenceClickListener(this);
		
		// Without a vibrator both vibration entries go, which is why the vibration helpers
		// null-check their preference.
		if ( ! ApplicationPreferences.Notifications.Vibration.hasVibrator(this.getActivity())) {
			getPreferenceScreen().removePreference(findPreference("device-unplugged-from-charger-vibration-pattern"));
			getPreferenceScreen().removePreference(findPreference("device-unplugged-from-charger-vibrate"));
		}
		
		// Runs after the removals, so each helper only touches entries still on screen.
		setMonitorizedChargersSummary();
		setNotificationSoundSummary();
		setVolumeSummary();
		setPlayNotificationsEvenIfSilencedAvailability();
		setVibrationSummary();
		setVibrationPatternAvailability();
		setVibrationPatternSummary();
	}
	
	private void setMonitorizedChargersSummary () {
		findPreference("device-unplugged-from-charger-monitorized-chargers").setSummary(StringUtilities.ucFirst(ApplicationPreferences.Notifications.Chargers.DeviceUnplugged.getSelectedValuesDescriptions(this.getActivity())));
	}
	
	private void setNotificationSoundSummary () {
		try {
			// Default notification sound unless a value (possibly empty, meaning silent) has been stored
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (ApplicationPreferences.hasKey(this.getActivity(), "device-unplugged-from-charged-sound")) {
				String value = ApplicationPreferences.getString(this.getActivity(), "device-unplugged-from-charged-sound", null);
				// A stored null or empty string means silent and yields a null uri. If the key was
				// never stored, the default notification sound's title is shown.
				uri = ((value != null) && (! value.isEmpty())) ? Uri.parse(value) : null;
			}
			findPreference("device-unplugged-from-charged-sound").setSummary(uri == null ? getString(R.string.silent_sound) : RingtoneManager.getRingtone(this.getActivity(), uri).getTitle(this.getActivity()));
		} catch (Exception e) {
			findPreference("device-unplugged-from-charged-sound").setSummary(R.string.click_to_set_notification_sound);
		}
	}
	
	private void setVolumeSummary () {
		// The format string depends on the system-volume flag; both variants receive the current
		// level and the maximum, e.g. 5 and 7.
		String msg = getString(ApplicationPreferences.Notifications.Volume.DeviceUnplugged.isUsingSystemVolume(this.getActivity()) ? R.string.use_system_volume_for_notifications : R.string.use_customized_volume_for_notifications, ApplicationPreferences.Notifications.Volume.DeviceUnplugged.getVolume(this.getActivity()), ApplicationPreferences.Notifications.Volume.getMaxVolume(this.getActivity()));
		// On Lollipop and later, the first message is wrapped together with the description of the
		// selected system profiles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) msg = getString(R.string.notification_volume_summary_lollipop, msg, ApplicationPreferences.Notifications.SystemProfiles.DeviceUnplugged.getSelectedValuesDescription(this.getActivity()));
		findPreference("device-unplugged-from-charger-notification-volume").setSummary(msg);
	}
	
	private void setPlayNotificationsEvenIfSilencedAvailability () {
		Preference preference = findPreference("enable-device-unplugged-from-charger-play-notification-even-if-silenced");
		// Enabled only when the notification is on and a custom volume is used; the entry is null
		// from Lollipop on.
		if (preference != null) preference.setEnabled(ApplicationPreferences.getBoolean(this.getActivity(), "enable-device-unplugged-from-charger-notification", ApplicationPreferences.ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_DEFAULT) && ( ! ApplicationPreferences.Notifications.Volume.DeviceUnplugged.isUsingSystemVolume(this.getActivity())));
	}
	
	private void setVibrationSummary () {
		Preference preference = findPreference("device-unplugged-from-charger-vibrate");
		if (preference != null) preference.setSummary(ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.getSelectedValueDescription(this.getActivity()));
	}
	
	private void setVibrationPatternAvailability () {
		Preference preference = findPreference("device-unplugged-from-charger-vibration-pattern");
		// Enabled only when the notification is on and the vibration choice is anything other than
		// NO_VIBRATE.
		if (preference != null) preference.setEnabled(ApplicationPreferences.getBoolean(this.getActivity(), "enable-device-unplugged-from-charger-notification", ApplicationPreferences.ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_DEFAULT) && ( ! ApplicationPreferences.NO_VIBRATE.equals(ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.getSelectedValue(this.getActivity()))));
	}
	
	private void setVibrationPatternSummary () {
		Preference preference = findPreference("device-unplugged-from-charger-vibration-pattern");
		if (preference != null) preference.setSummary(ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.getVibrationPattern(this.getActivity()));
	}
	
	@SuppressWarnings("deprecation") private void showMonitorizedChargerWarningsIfNeeded (List<String> chargers) {
		if  (! ApplicationPreferences.getBoolean(this.getActivity(), HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY, false)) {
			// Zero means no warning. Only the case with AC selected and USB not selected sets one:
			// [AC] warns, while [AC, USB] and [USB] do not.
			int message = 0;
			if (chargers.contains(ApplicationPreferences.MONITORIZED_CHARGER_AC)) {
				if (! chargers.contains(ApplicationPreferences.MONITORIZED_CHARGER_USB)) message = R.string.monitorized_charger_usb_not_selected_but_ac_warning;
			}
			if (message != 0) {
				ShowMessageDialog dialog = new ShowMessageDialog(this.getActivity(), getString(message), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Suppression is stored only if the box was ticked when the user accepted;
						// otherwise the warning can show again on the next save.
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(DeviceUnpluggedFromChargerPreferencesFragment.this.getActivity(), HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY, true);
					}
				});
				dialog.show();
			}
		}
	}
	
	@SuppressWarnings("deprecation") @Override
	public boolean onPreferenceClick (Preference preference) {
		if ("device-unplugged-from-charger-monitorized-chargers".equals(preference.getKey())) {
			// Multi-selection dialog listing all charger types, pre-checked with the current
			// selection.
			ListSelectionDialog dialog = new ListSelectionDialog(this.getActivity(), preference.getTitle().toString(), ApplicationPreferences.Notifications.Chargers.getAvailableValuesDescriptions(this.getActivity()), ApplicationPreferences.Notifications.Chargers.getAvailableValues(), ApplicationPreferences.Notifications.Chargers.DeviceUnplugged.getSelectedValues(this.getActivity()));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The selection is saved first, then checked for the warning, then shown in
					// the summary.
					ApplicationPreferences.Notifications.Chargers.DeviceUnplugged.setSelectedValues(DeviceUnpluggedFromChargerPreferencesFragment.this.getActivity(), ((ListSelectionDialog) dialog).getSelection());
					showMonitorizedChargerWarningsIfNeeded(((ListSelectionDialog) dialog).getSelection());
					setMonitorizedChargersSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("device-unplugged-from-charger-notification-volume".equals(preference.getKey())) {
			// The volume dialog starts from the stored system-volume flag, level and selected
			// system profiles.
			VolumeSelectionDialog dialog = new VolumeSelectionDialog(this.getActivity(), preference.getTitle().toString(), ApplicationPreferences.Notifications.Volume.DeviceUnplugged.isUsingSystemVolume(this.getActivity()), ApplicationPreferences.Notifications.Volume.DeviceUnplugged.getVolume(this.getActivity()), ApplicationPreferences.Notifications.SystemProfiles.DeviceUnplugged.getSelectedValues(this.getActivity()));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@SuppressLint("NewApi") @Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog's checked state and slider progress are stored as this
					// notification's volume setting.
					ApplicationPreferences.Notifications.Volume.DeviceUnplugged.setVolume(DeviceUnpluggedFromChargerPreferencesFragment.this.getActivity(), ((VolumeSelectionDialog) dialog).isChecked(), ((VolumeSelectionDialog) dialog).getProgress());
					ApplicationPreferences.Notifications.SystemProfiles.DeviceUnplugged.setSelectedValues(DeviceUnpluggedFromChargerPreferencesFragment.this.getActivity(), ((VolumeSelectionDialog) dialog).getActiveSystemProfiles());
					setVolumeSummary();
					// The silenced option's availability depends on the system-volume flag, so it
					// is refreshed here.
					setPlayNotificationsEvenIfSilencedAvailability();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("device-unplugged-from-charger-vibrate".equals(preference.getKey())) {
			// Single-selection dialog over the vibration modes, preset to the current one.
			ListSelectionDialog dialog = new ListSelectionDialog(this.getActivity(), preference.getTitle().toString(), ApplicationPreferences.Notifications.Vibration.getAvailableValuesDescriptions(this.getActivity()), ApplicationPreferences.Notifications.Vibration.getAvailableValues(), ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.getSelectedValue(this.getActivity()));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.setSelectedValue(DeviceUnpluggedFromChargerPreferencesFragment.this.getActivity(), ((ListSelectionDialog) dialog).getSelected());
					setVibrationSummary();
					// Choosing or leaving NO_VIBRATE toggles the pattern entry.
					setVibrationPatternAvailability();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if ("device-unplugged-from-charger-vibration-pattern".equals(preference.getKey())) {
			String defaultValue = ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.getVibrationPattern(this.getActivity());
			// The dialog starts with the stored pattern text.
			final MultiEditTextDialog dialog = new MultiEditTextDialog(this.getActivity(), defaultValue, false, getString(R.string.vibration_pattern_description));
			dialog.setTitle(preference.getTitle());
			// The neutral listener is attached in onShow because an AlertDialog's buttons are only
			// reachable after it is shown; setting the view listener directly replaces the
			// dismissing handler.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface ignored) {
					// The neutral button plays the typed pattern without closing the dialog
					dialog.getButton(MultiEditTextDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The typed text is split on commas, e.g. "0,200,100" becomes three
							// strings.
							ApplicationPreferences.Notifications.Vibration.vibrate(getActivity(), dialog.getText().split(","));
						}
					});
				}
			});
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.setVibrationPattern(DeviceUnpluggedFromChargerPreferencesFragment.this.getActivity(), ((MultiEditTextDialog) dialog).getText());
					setVibrationPatternSummary();
				}
			});
			// Null listener here; the real handler is attached in onShow.
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.try_button), (DialogInterface.OnClickListener) null);
			dialog.setButton(MultiEditTextDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.setOnButtonStateChanged(new OnButtonStateChanged() {
				@Override
				public boolean onButtonStateChanged (MultiEditTextDialog dialog, boolean previousButtonState) {
					// The pattern is checked only while the dialog would enable its buttons. The Try
					// button is enabled only for a valid pattern, and that result is returned.
					if (previousButtonState) {
						// For example, the text "100,200" becomes ["100","200"] before validation.
						String[] values = dialog.getText().split(",");
						previousButtonState = ApplicationPreferences.Notifications.Vibration.isValidVibrationPattern(values);
					}
					dialog.getButton(MultiEditTextDialog.BUTTON_NEUTRAL).setEnabled(previousButtonState);
					return previousButtonState;
				}
			});
			dialog.show();
		}
		return true;
	}
	
	@SuppressWarnings("deprecation") @Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false rejects the change, so the switch keeps its previous value.
		boolean result = true;
		if ("enable-device-unplugged-from-charger-notification".equals(preference.getKey())) {
			// Only turning the notification on requires pro features; turning it off is always
			// allowed. newValue is cast to Boolean, which assumes a two-state preference.
			if (((Boolean) newValue) && (! Main.getInstance().canUseProFeatures())) {
				Main.getInstance().showProFunctionDialog(this.getActivity());
				result = false;
			} else  {
				// The value is stored explicitly before the dependent availabilities are
				// refreshed, since those helpers read it back from ApplicationPreferences.
				ApplicationPreferences.putBoolean(this.getActivity(), "enable-device-unplugged-from-charger-notification", (Boolean) newValue);
				setPlayNotificationsEvenIfSilencedAvailability();
				setVibrationPatternAvailability();
				MainService.startService(this.getActivity());
			}
		} else if ("enable-device-unplugged-from-charger-play-notification-even-if-silenced".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(this.getActivity(), "enable-device-unplugged-from-charger-play-notification-even-if-silenced", (Boolean) newValue);
		} else if ("device-unplugged-from-charged-sound".equals(preference.getKey())) {
			// A null value is stored as null. The permission request is made only for non-null
			// values, and the summary is refreshed last so it reflects the stored value.
			ApplicationPreferences.putString(this.getActivity(), "device-unplugged-from-charged-sound", (newValue == null) ? null : newValue.toString());
			if (newValue != null) PermissionUtilities.requestExternalMediaReadPermissionIfNeeded(this.getActivity(), newValue.toString(), REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
			setNotificationSoundSummary();
		}
		return result;
	}
}
