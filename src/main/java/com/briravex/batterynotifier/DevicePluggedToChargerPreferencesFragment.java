/*
 * Settings screen for the notification raised when the device is plugged into a charger. It
 * inflates the preferences from XML and wires their listeners. It removes entries that don't apply
 * to the API level or the hardware, then fills each summary from the stored settings. Clicks open
 * custom dialogs whose accept buttons save through the ApplicationPreferences helpers, then
 * refresh the summaries and enabled states that depend on the saved value. Toggle and sound
 * changes are saved directly, and turning the master switch on or off also calls
 * MainService.startService after saving.
 */
package com.briravex.batterynotifier;

import static com.briravex.batterynotifier.ApplicationPreferences.ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_DEFAULT;
import static com.briravex.batterynotifier.ApplicationPreferences.MONITORIZED_CHARGER_AC;
import static com.briravex.batterynotifier.ApplicationPreferences.MONITORIZED_CHARGER_USB;
import static com.briravex.batterynotifier.ApplicationPreferences.NO_VIBRATE;
import static com.briravex.batterynotifier.ApplicationPreferences.getBoolean;
import static com.briravex.batterynotifier.ApplicationPreferences.hasKey;
import static com.briravex.batterynotifier.ApplicationPreferences.putBoolean;
import static com.briravex.batterynotifier.ApplicationPreferences.putString;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.view.View;

import com.briravex.batterynotifier.ApplicationPreferences.Notifications.Chargers;
import com.briravex.batterynotifier.ApplicationPreferences.Notifications.SystemProfiles;
import com.briravex.batterynotifier.ApplicationPreferences.Notifications.Vibration;
import com.briravex.batterynotifier.ApplicationPreferences.Notifications.Volume;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.List;

public class DevicePluggedToChargerPreferencesFragment extends PreferenceFragment implements OnPreferenceClickListener, OnPreferenceChangeListener {
	/**
	 * Stores the "do not show anymore" choice for the charger warning. It is read with a default
	 * of false, so the warning keeps appearing until the user ticks that box.
	 */
	private static final String HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY = "hide-monitorized-charger-warning-dialog";
	/**
	 * Request code handed to the storage permission request, so that its result can be told apart
	 * from other requests.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 202;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before initializePreferences runs, because
		// findPreference returns null for keys that are not yet on the screen.
		addPreferencesFromResource(R.xml.device_plugged_to_charger_preferences);
		initializePreferences();
	}
	
	private void initializePreferences () {
		// Toggles and the sound picker use change listeners because the framework supplies their
		// new value. The other entries use click listeners and open this class's own dialogs.
		findPreference("enable-device-plugged-to-charger-notification").setOnPreferenceChangeListener(this);
		findPreference("device-plugged-to-charger-monitorized-chargers").setOnPreferenceClickListener(this);
		findPreference("device-plugged-to-charged-sound").setOnPreferenceChangeListener(this);
		findPreference("device-plugged-to-charger-notification-volume").setOnPreferenceClickListener(this);
		findPreference("enable-device-plugged-to-charger-play-notification-even-if-silenced").setOnPreferenceChangeListener(this);
		// From Lollipop on, this entry is removed from the screen.
		// setPlayNotificationsEvenIfSilencedAvailability checks for null because of this removal.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getPreferenceScreen().removePreference(findPreference("enable-device-plugged-to-charger-play-notification-even-if-silenced"));
		}
		findPreference("device-plugged-to-charger-vibrate").setOnPreferenceClickListener(this);
		findPreference("device-plugged-to-charger-vibration-pattern").setOnPreferenceClickListener(this);
		// Without a vibrator, both vibration entries are removed, and the vibration setters below
		// null-check their preference for that reason.
		if (!Vibration.hasVibrator(getActivity())) {
			getPreferenceScreen().removePreference(findPreference("device-plugged-to-charger-vibration-pattern"));
			getPreferenceScreen().removePreference(findPreference("device-plugged-to-charger-vibrate"));
		}
		// Summaries and enabled states are set after the removals, so each setter only changes
		// preferences that are still present.
		setMonitorizedChargersSummary();
		setNotificationSoundSummary();
		setVolumeSummary();
		setPlayNotificationsEvenIfSilencedAvailability();
		setVibrationSummary();
		setVibrationPatternAvailability();
		setVibrationPatternSummary();
	}
	
	private void setMonitorizedChargersSummary () {
		findPreference("device-plugged-to-charger-monitorized-chargers").setSummary(StringUtilities.ucFirst(Chargers.DevicePlugged.getSelectedValuesDescriptions(getActivity())));
	}
	
	private void setNotificationSoundSummary () {
		try {
			// If the key was never stored, the system default notification tone is shown. Once the
			// key is stored, a null or empty value means silent. For example, a stored "" gives a
			// null uri and the "silent" summary.
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (hasKey(getActivity(), "device-plugged-to-charged-sound")) {
				String value = ApplicationPreferences.getString(getActivity(), "device-plugged-to-charged-sound", null);
				uri = (value == null) || value.isEmpty() ? null : Uri.parse(value);
			}
			// If resolving the ringtone or its title throws, the catch below falls back to a
			// "click to set" summary.
			findPreference("device-plugged-to-charged-sound").setSummary( (uri == null) ? getString(R.string.silent_sound) :
				RingtoneManager.getRingtone(getActivity(), uri).getTitle(getActivity()));
		} catch (Exception e) {
			findPreference("device-plugged-to-charged-sound").setSummary(R.string.click_to_set_notification_sound);
		}
	}
	
	private void setVolumeSummary () {
		// Both format strings receive the current volume and the maximum volume. On Lollipop and
		// later, the result is wrapped again together with the descriptions of the selected system
		// profiles.
		String summary = getString(Volume.DevicePlugged.isUsingSystemVolume(getActivity()) ? R.string.use_system_volume_for_notifications :
			R.string.use_customized_volume_for_notifications, Volume.DevicePlugged.getVolume(getActivity()), Volume.getMaxVolume(getActivity()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) summary = getString(R.string.notification_volume_summary_lollipop, summary,
			SystemProfiles.DevicePlugged.getSelectedValuesDescription(getActivity()));
		findPreference("device-plugged-to-charger-notification-volume").setSummary(summary);
	}
	
	private void setPlayNotificationsEvenIfSilencedAvailability () {
		Preference preference = findPreference("enable-device-plugged-to-charger-play-notification-even-if-silenced");
		if (preference != null) {
			boolean enabled = getBoolean(getActivity(), "enable-device-plugged-to-charger-notification", ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_DEFAULT);
			// The option is disabled while the system volume is in use. Otherwise it follows the
			// master notification switch.
			preference.setEnabled(Volume.DevicePlugged.isUsingSystemVolume(getActivity()) ? false : enabled);
		}
	}
	
	private void setVibrationSummary () {
		Preference preference = findPreference("device-plugged-to-charger-vibrate");
		if (preference != null) preference.setSummary(Vibration.DevicePlugged.getSelectedValueDescription(getActivity()));
	}
	
	private void setVibrationPatternAvailability () {
		Preference preference = findPreference("device-plugged-to-charger-vibration-pattern");
		if (preference != null) {
			boolean enabled = getBoolean(getActivity(), "enable-device-plugged-to-charger-notification", ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_DEFAULT);
			// The pattern can be edited only when the notification is enabled and the vibration
			// mode is not NO_VIBRATE.
			enabled = enabled && !NO_VIBRATE.equals(Vibration.DevicePlugged.getSelectedValue(getActivity()));
			preference.setEnabled(enabled);
		}
	}
	
	private void setVibrationPatternSummary () {
		Preference preference = findPreference("device-plugged-to-charger-vibration-pattern");
		if (preference != null) preference.setSummary(Vibration.DevicePlugged.getVibrationPattern(getActivity()));
	}

	private void showMonitorizedChargerWarningsIfNeeded (List<String> selectedOptions) {
		int messageId = 0;
		if (!getBoolean(getActivity(), HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY, false)) {
			// The warning is shown only when AC is selected without USB. For example, {AC} shows
			// it, while {AC, USB} or an empty selection leaves messageId at 0 and shows no dialog.
			messageId = (selectedOptions.contains(MONITORIZED_CHARGER_AC) && !selectedOptions.contains(MONITORIZED_CHARGER_USB)) ?
				R.string.monitorized_charger_usb_not_selected_but_ac_warning : 0;
			if (messageId != 0) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(messageId), false);
				dialog.setTitle(R.string.warning);
				dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						// The checkbox is read only when the dialog is accepted. Setting the hide
						// flag makes later selections skip the warning.
						if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) putBoolean(getActivity(), HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY, true);
					}
				});
				dialog.show();
			}
		}
	}
	
	@Override
	public boolean onPreferenceClick (Preference preference) {
		if ("device-plugged-to-charger-monitorized-chargers".equals(preference.getKey())) {
			ListSelectionDialog monitorized_chargers_dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
				Chargers.getAvailableValuesDescriptions(getActivity()), Chargers.getAvailableValues(), Chargers.DevicePlugged.getSelectedValues(getActivity()));
			monitorized_chargers_dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					ListSelectionDialog list_dialog = (ListSelectionDialog) dialog;
					// The selection is saved before the warning check and the summary refresh. The
					// cancel button has no listener, so cancelling saves nothing.
					Chargers.DevicePlugged.setSelectedValues(getActivity(), list_dialog.getSelection());
					showMonitorizedChargerWarningsIfNeeded(list_dialog.getSelection());
					setMonitorizedChargersSummary();
				}
			});
			monitorized_chargers_dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			monitorized_chargers_dialog.show();
		} else if ("device-plugged-to-charger-notification-volume".equals(preference.getKey())) {
			// The dialog starts from the current system-volume flag, the volume level and the
			// selected system profiles.
			VolumeSelectionDialog volume_selection_dialog = new VolumeSelectionDialog(getActivity(), preference.getTitle().toString(),
				Volume.DevicePlugged.isUsingSystemVolume(getActivity()), Volume.DevicePlugged.getVolume(getActivity()),
				SystemProfiles.DevicePlugged.getSelectedValues(getActivity()));
			volume_selection_dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int whichButton) {
					VolumeSelectionDialog volume_selection_dialog = (VolumeSelectionDialog) dialog;
					// The checked state goes into the same position as the system-volume flag in
					// the constructor above. The summary and the silenced-option state are
					// refreshed afterwards because both read that flag.
					Volume.DevicePlugged.setVolume(getActivity(), volume_selection_dialog.isChecked(), volume_selection_dialog.getProgress());
					SystemProfiles.DevicePlugged.setSelectedValues(getActivity(), volume_selection_dialog.getActiveSystemProfiles());
					setVolumeSummary();
					setPlayNotificationsEvenIfSilencedAvailability();
				}
			});
			volume_selection_dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			volume_selection_dialog.show();
		} else if ("device-plugged-to-charger-vibrate".equals(preference.getKey())) {
			ListSelectionDialog vibrate_dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
					Vibration.getAvailableValuesDescriptions(getActivity()), Vibration.getAvailableValues(), Vibration.DevicePlugged.getSelectedValue(getActivity()));
			vibrate_dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					// After the mode is saved, the pattern's availability is recomputed, because
					// choosing NO_VIBRATE disables the pattern entry.
					Vibration.DevicePlugged.setSelectedValue(getActivity(), ((ListSelectionDialog) dialog).getSelected());
					setVibrationSummary();
					setVibrationPatternAvailability();
				}
			});
			vibrate_dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (OnClickListener) null);
			vibrate_dialog.show();
		} else if ("device-plugged-to-charger-vibration-pattern".equals(preference.getKey())) {
			String pattern = Vibration.DevicePlugged.getVibrationPattern(getActivity());
			final MultiEditTextDialog vibrate_pattern_dialog = new MultiEditTextDialog(getActivity(), pattern, false, getString(R.string.vibration_pattern_description));
			vibrate_pattern_dialog.setTitle(preference.getTitle());
			// getButton only returns the button once the dialog is shown, so the Try handler is
			// attached in onShow. It vibrates the current comma-split text without saving it.
			vibrate_pattern_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow (DialogInterface dialog) {
					vibrate_pattern_dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick (View view) {
							Vibration.vibrate(getActivity(), vibrate_pattern_dialog.getText().split(","));
						}
					});
				}
			});
			vibrate_pattern_dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {
					Vibration.DevicePlugged.setVibrationPattern(getActivity(), ((MultiEditTextDialog) dialog).getText());
					setVibrationPatternSummary();
				}
			});
			// The neutral button is registered with a null listener so that the button exists for
			// the onShow hook to attach its handler.
			vibrate_pattern_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.try_button), (DialogInterface.OnClickListener) null);
			vibrate_pattern_dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			// The validity reported by the dialog is narrowed further by requiring the
			// comma-separated text to be a valid vibration pattern. The Try button is enabled only
			// when both checks pass.
			vibrate_pattern_dialog.setOnButtonStateChanged(new MultiEditTextDialog.OnButtonStateChanged(){
				@Override
				public boolean onButtonStateChanged (MultiEditTextDialog dialog, boolean validInputs) {
					if (validInputs) {
						validInputs = Vibration.isValidVibrationPattern(dialog.getText().split(","));
					}
					dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(validInputs);
					return validInputs;
				}
			});
			vibrate_pattern_dialog.show();
		}
		// Every click is reported as handled, including clicks on keys that match no branch.
		return true;
	}
	
	@Override
	public boolean onPreferenceChange (Preference preference, Object newValue) {
		if ("enable-device-plugged-to-charger-notification".equals(preference.getKey())) {
			// The master switch delivers a Boolean. It is saved before the dependent states are
			// refreshed and before MainService.startService is called, so both see the new value.
			putBoolean(getActivity(), "enable-device-plugged-to-charger-notification", (Boolean)newValue);
			setPlayNotificationsEvenIfSilencedAvailability();
			setVibrationPatternAvailability();
			MainService.startService(getActivity());
		} else if ("enable-device-plugged-to-charger-play-notification-even-if-silenced".equals(preference.getKey())) {
			putBoolean(getActivity(), "enable-device-plugged-to-charger-play-notification-even-if-silenced", (Boolean)newValue);
		} else if ("device-plugged-to-charged-sound".equals(preference.getKey())) {
			// A null value is stored as null, and any other value as its string. An empty string
			// reads back as silent in setNotificationSoundSummary. Storage permission is requested
			// only for a non-null value, and the helper receives the uri string.
			putString(getActivity(), "device-plugged-to-charged-sound", newValue==null ? null : newValue.toString());
			if (newValue != null) PermissionUtilities.requestExternalMediaReadPermissionIfNeeded(getActivity(), newValue.toString(), REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
			setNotificationSoundSummary();
		}
		// Returning true accepts the change for every key, so the framework also updates the
		// preference's own state.
		return true;
	}
}
