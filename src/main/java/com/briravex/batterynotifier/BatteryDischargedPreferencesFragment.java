/*
 * Shows the battery-discharged notification settings loaded from an XML preference resource, saves
 * the user's choices through ApplicationPreferences, and keeps each entry's summary and enabled
 * state in step with what is stored. onCreate loads the layout, then initializePreferences
 * attaches this fragment as click or change listener, removes entries the device or platform
 * cannot use, and fills in every summary. A click opens a dialog prefilled from storage; its
 * accept button stores the chosen value first and then refreshes the summaries and availability
 * that depend on it. Switch and sound changes arrive through onPreferenceChange and are stored
 * directly. The summary setters read back from storage, not from the dialog, so each handler must
 * store before it refreshes.
 */
package com.briravex.batterynotifier;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.briravex.batterynotifier.ApplicationPreferences.Notifications;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.RangedIntegerAccuratedSelectionDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.utilities.PermissionUtilities;

public class BatteryDischargedPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private static final int FIRST_DELAY_MIN = 1;
	private static final int FIRST_DELAY_MAX = 30;
	/**
	 * Bounds for the repeat-count dialog, so the user can pick 1 to 16 repeats.
	 */
	private static final int REPEATS_COUNT_MIN = 1;
	private static final int REPEATS_COUNT_MAX = 16;
	/**
	 * Bounds for the repeat-interval dialog, whose only unit label is minutes.
	 */
	private static final int REPEATS_INTERVAL_MIN = 1;
	private static final int REPEATS_INTERVAL_MAX = 30;
	
	/**
	 * Request code passed along when asking for media read permission for a chosen sound file.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 202;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource must be loaded before initializePreferences, because findPreference returns
		// null for keys that are not yet on the screen.
		addPreferencesFromResource(R.xml.battery_discharged_preferences);
		initializePreferences();
	}
	
	private void initializePreferences() {
		findPreference("enable-battery-discharged-notifications").setOnPreferenceChangeListener(this);
		findPreference("battery-discharged-percent").setOnPreferenceClickListener(this);
		findPreference("battery-discharged-sound").setOnPreferenceChangeListener(this);
		findPreference("battery-discharged-notification-volume").setOnPreferenceClickListener(this);
		findPreference("enable-battery-discharged-notifications-even-if-silenced").setOnPreferenceChangeListener(this);
		// On Lollipop and later the even-if-silenced switch is taken off the screen.
		// setPlayNotificationsEvenIfSilencedAvailability then finds null and does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getPreferenceScreen().removePreference(findPreference("enable-battery-discharged-notifications-even-if-silenced"));
		findPreference("battery-discharged-vibrate").setOnPreferenceClickListener(this);
		findPreference("battery-discharged-vibration-pattern").setOnPreferenceClickListener(this);
		// Without a vibrator, both vibration entries are removed, which is why the vibration
		// summary and pattern setters check for null.
		if (!Notifications.Vibration.hasVibrator(getActivity())) {
			getPreferenceScreen().removePreference(findPreference("battery-discharged-vibration-pattern"));
			getPreferenceScreen().removePreference(findPreference("battery-discharged-vibrate"));
		}
		findPreference("battery-discharged-notification-repeat-interval").setOnPreferenceClickListener(this);
		findPreference("battery-discharged-notification-repeats").setOnPreferenceClickListener(this);
		// Summaries are filled after any removals, so the null-checking setters skip entries that
		// are no longer present.
		setPercentSummary();
		setNotificationSoundSummary();
		setVolumeSummary();
		setPlayNotificationsEvenIfSilencedAvailability();
		setVibrationSummary();
		setVibrationPatternAvailability();
		setVibrationPatternSummary();
		setRepeatsCountSummary();
		setRepeatsIntervalSummary();
	}
	
	private void setPercentSummary() {
		// Shows the stored percent, or the default when the key has never been written.
		findPreference("battery-discharged-percent").setSummary(getString(R.string.percent_of_full_discharge_value,
				ApplicationPreferences.getInteger(getActivity(), "battery-discharged-percent", ApplicationPreferences.BATTERY_DISCHARGED_PERCENT_DEFAULT)));
	}
	
	private void setNotificationSoundSummary() {
		try {
			// If no value is stored, the system default notification sound is shown. A stored null
			// or empty string means silent. Any other value is parsed as a URI, so a stored ""
			// shows the silent_sound text.
			Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (ApplicationPreferences.hasKey(getActivity(), "battery-discharged-sound")) {
				String value = ApplicationPreferences.getString(getActivity(), "battery-discharged-sound", null);
				sound = ((value == null) || value.isEmpty())?null:Uri.parse(value);
			}
			// Any exception thrown while resolving the ringtone title falls through to the catch,
			// which shows a prompt to set a sound instead.
			findPreference("battery-discharged-sound").setSummary(sound == null?getString(R.string.silent_sound):RingtoneManager.getRingtone(getActivity(), sound).getTitle(getActivity()));
		} catch (Exception e) {
			findPreference("battery-discharged-sound").setSummary(R.string.click_to_set_notification_sound);
		}
	}
	
	private void setVolumeSummary() {
		// The flag only chooses the format string. Both strings receive the same two arguments:
		// the stored volume and the stream maximum.
		String result, summary = getString(Notifications.Volume.BatteryDischarged.isUsingSystemVolume(getActivity())?R.string.use_system_volume_for_notifications:R.string.use_customized_volume_for_notifications,
			Notifications.Volume.BatteryDischarged.getVolume(getActivity()), Notifications.Volume.getMaxVolume(getActivity()));
		// From Lollipop on, the description of the selected system profiles is appended to the
		// volume text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			result = getString(R.string.notification_volume_summary_lollipop, summary, Notifications.SystemProfiles.BatteryDischarged.getSelectedValuesDescription(getActivity()));
		} else result = summary;
		findPreference("battery-discharged-notification-volume").setSummary(result);
	}
	
	private void setPlayNotificationsEvenIfSilencedAvailability() {
		Preference preference = findPreference("enable-battery-discharged-notifications-even-if-silenced");
		if (preference != null) {
			boolean enabled = ApplicationPreferences.getBoolean(getActivity(), "enable-battery-discharged-notifications", ApplicationPreferences.ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_DEFAULT);
			// The even-if-silenced switch is usable only while discharged notifications are on and
			// a custom volume is chosen rather than the system volume.
			enabled = enabled && !Notifications.Volume.BatteryDischarged.isUsingSystemVolume(getActivity());
			preference.setEnabled(enabled);
		}
	}
	
	private void setVibrationSummary() {
		Preference preference = findPreference("battery-discharged-vibrate");
		if (preference != null) preference.setSummary(Notifications.Vibration.BatteryDischarged.getSelectedValueDescription(getActivity()));
	}
	
	private void setVibrationPatternAvailability() {
		Preference preference = findPreference("battery-discharged-vibration-pattern");
		if (preference != null) {
			boolean enabled = ApplicationPreferences.getBoolean(getActivity(), "enable-battery-discharged-notifications", ApplicationPreferences.ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_DEFAULT);
			// The pattern can be edited only while notifications are on and the vibration mode is
			// not NO_VIBRATE.
			enabled = enabled && !ApplicationPreferences.NO_VIBRATE.equals(Notifications.Vibration.BatteryDischarged.getSelectedValue(getActivity()));
			preference.setEnabled(enabled);
		}
	}
	
	private void setVibrationPatternSummary() {
		Preference preference = findPreference("battery-discharged-vibration-pattern");
		if (preference != null) preference.setSummary(Notifications.Vibration.BatteryDischarged.getVibrationPattern(getActivity()));
	}
	
	private void setRepeatsCountSummary() {
		// The repeat count is passed in both cases; the chosen format string decides whether it
		// appears.
		findPreference("battery-discharged-notification-repeats").setSummary(getString(
			Notifications.Repeats.BatteryDischarged.isRepeatingUntilPlugged(getActivity())?R.string.repeat_until_plugged:R.string.repeats_until_max_number_of_repeats,
			Notifications.Repeats.BatteryDischarged.getRepeatsCount(getActivity())));
	}
	
	private void setRepeatsIntervalSummary() {
		// The interval is passed twice: once to pick the plural form and once as the format
		// argument. For example, 1 selects the singular text and 5 the plural.
		findPreference("battery-discharged-notification-repeat-interval").setSummary(
			getResources().getQuantityString(R.plurals.repeat_each_minutes, Notifications.Repeats.BatteryDischarged.getRepeatsInterval(getActivity()), Notifications.Repeats.BatteryDischarged.getRepeatsInterval(getActivity())));
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Each branch is matched by key. The negative buttons get a null listener, so cancelling
		// only closes the dialog without storing anything.
		if ("battery-discharged-percent".equals(preference.getKey())) {
			// The percent dialog spans 0 to 100 and starts at the stored percent.
			RangedIntegerAccuratedSelectionDialog dialog = new RangedIntegerAccuratedSelectionDialog(
					getActivity(), preference.getTitle().toString(), null, 0, ApplicationPreferences.getInteger(getActivity(), "battery-discharged-percent", ApplicationPreferences.BATTERY_DISCHARGED_PERCENT_DEFAULT), 100);
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationPreferences.putInteger(getActivity(), "battery-discharged-percent", ((RangedIntegerAccuratedSelectionDialog) dialog).getProgress());
					setPercentSummary();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (Dialog.OnClickListener) null);
			dialog.show();
		} else if ("battery-discharged-notification-volume".equals(preference.getKey())) {
			VolumeSelectionDialog dialog = new VolumeSelectionDialog(
					getActivity(), preference.getTitle().toString(), Notifications.Volume.BatteryDischarged.isUsingSystemVolume(getActivity()),
					Notifications.Volume.BatteryDischarged.getVolume(getActivity()), Notifications.SystemProfiles.BatteryDischarged.getSelectedValues(getActivity()));
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// isChecked is the use-system-volume flag and getProgress is the custom level.
					// Both are stored in one call.
					Notifications.Volume.BatteryDischarged.setVolume(getActivity(), ((VolumeSelectionDialog) dialog).isChecked(), ((VolumeSelectionDialog) dialog).getProgress());
					Notifications.SystemProfiles.BatteryDischarged.setSelectedValues(getActivity(), ((VolumeSelectionDialog) dialog).getActiveSystemProfiles());
					setVolumeSummary();
					// The even-if-silenced availability depends on the system-volume flag just
					// stored, so it is refreshed here as well.
					setPlayNotificationsEvenIfSilencedAvailability();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (Dialog.OnClickListener) null);
			dialog.show();
		} else if ("battery-discharged-vibrate".equals(preference.getKey())) {
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
									Notifications.Vibration.getAvailableValuesDescriptions(getActivity()), Notifications.Vibration.getAvailableValues(),
									Notifications.Vibration.BatteryDischarged.getSelectedValue(getActivity()));
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Notifications.Vibration.BatteryDischarged.setSelectedValue(getActivity(), ((ListSelectionDialog) dialog).getSelected());
					setVibrationSummary();
					// Switching to or from NO_VIBRATE changes whether the pattern entry is
					// enabled.
					setVibrationPatternAvailability();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (Dialog.OnClickListener) null);
			dialog.show();
		} else if ("battery-discharged-vibration-pattern".equals(preference.getKey())) {
			String currentValue = Notifications.Vibration.BatteryDischarged.getVibrationPattern(getActivity());
			final MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), currentValue, false, getString(R.string.vibration_pattern_description));
			dialog.setTitle(preference.getTitle());
			// The Try button's view is fetched in onShow, after the dialog has been shown. Its
			// click splits the current text on commas, so "100,200" becomes two strings, and plays
			// that pattern without storing it.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface _dialog) {
					dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Notifications.Vibration.vibrate(getActivity(), dialog.getText().split(","));
						}
					});
				}
			});
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Notifications.Vibration.BatteryDischarged.setVibrationPattern(getActivity(), ((MultiEditTextDialog) dialog).getText());
					setVibrationPatternSummary();
				}
			});
			// Try is registered with no dialog listener; its action is attached in onShow above.
			dialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.try_button), (Dialog.OnClickListener) null);
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (Dialog.OnClickListener) null);
			// The dialog's own validity check is narrowed by the vibration-pattern check. The Try
			// button follows the combined result.
			dialog.setOnButtonStateChanged(new MultiEditTextDialog.OnButtonStateChanged() {
				@Override
				public boolean onButtonStateChanged(MultiEditTextDialog dialog, boolean isValid) {
					// The vibration-pattern check runs only when the dialog's own check already
					// passed, so it can narrow the result but never widen it.
					if (isValid) {
						isValid = Notifications.Vibration.isValidVibrationPattern(dialog.getText().split(","));
					}
					// Disabling Try keeps invalid text from being played.
					dialog.getButton(Dialog.BUTTON_NEUTRAL).setEnabled(isValid);
					return isValid;
				}
			});
			dialog.show();
		} else if ("battery-discharged-notification-repeats".equals(preference.getKey())) {
			// The checkbox stands for repeating until plugged in and starts from the stored flag;
			// the count runs from 1 to 16.
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), preference.getTitle().toString(), null, getString(R.string.repeat_until_plugged),
					Notifications.Repeats.BatteryDischarged.isRepeatingUntilPlugged(getActivity()), true, REPEATS_COUNT_MIN,
					Notifications.Repeats.BatteryDischarged.getRepeatsCount(getActivity()), REPEATS_COUNT_MAX);
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both the flag and the count are stored, so the count is kept even while
					// repeating until plugged is chosen.
					Notifications.Repeats.BatteryDischarged.setRepeatsCount(getActivity(), ((RangedIntegerSelectionDialog) dialog).isChecked(), ((RangedIntegerSelectionDialog) dialog).getProgress());
					setRepeatsCountSummary();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (Dialog.OnClickListener) null);
			dialog.show();
		} else if ("battery-discharged-notification-repeat-interval".equals(preference.getKey())) {
			// A single unit label, minutes, is given, and index 0 selects it. The value is bounded
			// to 1 to 30.
			SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), getString(R.string.repeat_interval_description), Notifications.Repeats.BatteryDischarged.getRepeatsInterval(getActivity()),
					REPEATS_INTERVAL_MIN, REPEATS_INTERVAL_MAX, new String[] { getString(R.string.minutes) }, 0);
			dialog.setTitle(preference.getTitle());
			dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.accept_button), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Notifications.Repeats.BatteryDischarged.setRepeatsInterval(getActivity(), ((SelectTimeIntervalDialog) dialog).getValue());
					setRepeatsIntervalSummary();
				}
			});
			dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), (Dialog.OnClickListener) null);
			dialog.show();
		}
		// True is returned for every key, including keys that match no branch, marking the click
		// as handled.
		return true;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("enable-battery-discharged-notifications".equals(preference.getKey())) {
			// The value is stored before the availability checks, because both of them read it
			// back from storage.
			ApplicationPreferences.putBoolean(getActivity(), "enable-battery-discharged-notifications", (Boolean) newValue);
			setPlayNotificationsEvenIfSilencedAvailability();
			setVibrationPatternAvailability();
			// The main service is started after every toggle, whether notifications were turned on
			// or off.
			MainService.startService(getActivity());
		} else if ("enable-battery-discharged-notifications-even-if-silenced".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(getActivity(), "enable-battery-discharged-notifications-even-if-silenced", (Boolean) newValue);
		} else if ("battery-discharged-sound".equals(preference.getKey())) {
			// A null value is stored as null, and an empty string is stored unchanged;
			// setNotificationSoundSummary shows either one as silent.
			ApplicationPreferences.putString(getActivity(), "battery-discharged-sound", newValue == null?null:newValue.toString());
			// Permission is requested only for a non-null value, and the helper receives the URI
			// string to decide whether it is needed.
			if (newValue != null) PermissionUtilities.requestExternalMediaReadPermissionIfNeeded(getActivity(), newValue.toString(), REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
			setNotificationSoundSummary();
		}
		// Returning true lets each preference keep the new value as well.
		return true;
	}
}
