/*
 * Builds the settings screen for the "battery charged" notification from an XML resource and keeps
 * each entry's summary and enabled state in step with the values held by ApplicationPreferences.
 * Clicks on entries open custom dialogs seeded with the stored values. On accept, each dialog
 * writes the chosen value back and then calls the matching summary or availability refresher.
 * Toggles and the ringtone picker instead arrive through onPreferenceChange, which saves the new
 * value itself. Turning notifications on needs pro features, and a successful change restarts
 * MainService. Some entries are removed at startup, so the refreshers first check whether their
 * preference still exists.
 */
package com.briravex.batterynotifier;

import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.RangedIntegerAccuratedSelectionDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.List;

public class BatteryChargedPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Preference key of the flag set when the user ticks the "do not show anymore" box on the
	 * charger warning; while it is true the warning is skipped.
	 */
	private static final String HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY = "hide-monitorized-charger-warning-dialog";
	
	/**
	 * Minute bounds for the first-notification delay dialog; the stored value's sign is not part
	 * of this range.
	 */
	private static final int FIRST_DELAY_MIN = 1, FIRST_DELAY_MAX = 30;
	/**
	 * Bounds passed to the repeats-count dialog.
	 */
	private static final int REPEATS_COUNT_MIN = 1, REPEATS_COUNT_MAX = 16;
	/**
	 * Minute bounds passed to the repeat-interval dialog.
	 */
	private static final int REPEATS_INTERVAL_MIN = 1, REPEATS_INTERVAL_MAX = 30;
	
	/**
	 * Request code handed to the storage-permission request made when a notification sound is
	 * picked.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 202;
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The XML must be inflated before initializePreferences, because every findPreference call
        // there returns null until the entries exist.
        addPreferencesFromResource(R.xml.battery_charged_preferences);
        initializePreferences();
    }
    
    private void initializePreferences() {
    	// Boolean entries and the ringtone entry get change listeners; entries that open custom
    	// dialogs get click listeners, and onPreferenceClick handles them.
    	findPreference("enable-battery-charged-notifications").setOnPreferenceChangeListener(this);
    	findPreference("stop-battery-charged-notifications-if-battery-percent-descends").setOnPreferenceChangeListener(this);
    	findPreference("monitorized-chargers").setOnPreferenceClickListener(this);
    	findPreference("enable-percent-instead-of-full-charge-stat").setOnPreferenceChangeListener(this);
    	findPreference("battery-charged-percent").setOnPreferenceClickListener(this);
    	findPreference("battery-charged-sound").setOnPreferenceChangeListener(this);
    	findPreference("battery-charged-notification-volume").setOnPreferenceClickListener(this);
    	findPreference("enable-battery-charged-notifications-even-if-silenced").setOnPreferenceChangeListener(this);
    	// From Lollipop on, the "even if silenced" entry is removed after its listener is set, so
    	// any later lookup by that key yields null.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getPreferenceScreen().removePreference(findPreference("enable-battery-charged-notifications-even-if-silenced"));
    	findPreference("battery-charged-vibrate").setOnPreferenceClickListener(this);
    	findPreference("battery-charged-vibration-pattern").setOnPreferenceClickListener(this);
    	// Without a vibrator, both vibration entries are removed; the vibration refreshers below
    	// check for null for this reason.
    	if (!ApplicationPreferences.Notifications.Vibration.hasVibrator(getActivity())) {
    		getPreferenceScreen().removePreference(findPreference("battery-charged-vibration-pattern"));
    		getPreferenceScreen().removePreference(findPreference("battery-charged-vibrate"));
    	}
    	findPreference("battery-charged-notification-delay-first-notification").setOnPreferenceClickListener(this);
    	findPreference("battery-charged-notification-repeat-interval").setOnPreferenceClickListener(this);
    	findPreference("battery-charged-notification-repeats").setOnPreferenceClickListener(this);

    	// Fills every summary and enabled state once at creation; after that each handler
    	// refreshes only what its change affects.
    	setMonitorizedChargersSummary();
    	setPercentSummary();
    	setNotificationSoundSummary();
    	setVolumeSummary();
    	setPlayNotificationsEvenIfSilencedAvailability();
    	setVibrationSummary();
    	setVibrationPatternAvailability();
    	setVibrationPatternSummary();
    	setFirstNotificationDelaySummary();
    	setRepeatsCountSummary();
    	setRepeatsIntervalSummary();
    }

	private void setMonitorizedChargersSummary() {
		// The charger descriptions come from the stored selection, and the first letter is
		// capitalised for display.
		findPreference("monitorized-chargers").setSummary(StringUtilities.ucFirst(ApplicationPreferences.Notifications.Chargers.BatteryCharged.getSelectedValuesDescriptions(getActivity())));
    }
    
    private void setPercentSummary() {
    	// Shows the stored target percent, or BATTERY_CHARGED_PERCENT_DEFAULT when nothing is
    	// stored.
    	findPreference("battery-charged-percent").setSummary(getString(R.string.percent_of_full_charge_value, ApplicationPreferences.getInteger(getActivity(), "battery-charged-percent", ApplicationPreferences.BATTERY_CHARGED_PERCENT_DEFAULT)));
    }
    
    private void setNotificationSoundSummary() {
		try {
			// A missing key means the system default notification sound, while a stored null or
			// empty string means silent; for example, an empty stored value gives the "silent"
			// summary.
			Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (ApplicationPreferences.hasKey(getActivity(), "battery-charged-sound")) {
				String value = ApplicationPreferences.getString(getActivity(), "battery-charged-sound", null);
				if ((value == null) || (value.isEmpty())) sound = null;
				else sound = Uri.parse(value);
			}
			// Any exception while parsing the URI or reading the ringtone title falls back to the
			// generic "click to set" summary rather than failing the screen.
			findPreference("battery-charged-sound").setSummary((sound == null) ? getString(R.string.silent_sound) : RingtoneManager.getRingtone(getActivity(), sound).getTitle(getActivity()));
		} catch (Exception e) {
			findPreference("battery-charged-sound").setSummary(R.string.click_to_set_notification_sound);
		}
    }
    
	private void setVolumeSummary() {
		// The format string depends on whether system volume is used; both variants receive the
		// current volume and the maximum volume as arguments.
		String volume = getString(
				(ApplicationPreferences.Notifications.Volume.BatteryCharged.isUsingSystemVolume(getActivity()) ? R.string.use_system_volume_for_notifications : R.string.use_customized_volume_for_notifications),
				ApplicationPreferences.Notifications.Volume.BatteryCharged.getVolume(getActivity()), ApplicationPreferences.Notifications.Volume.getMaxVolume(getActivity()));
		// On Lollipop and later the volume text is wrapped in a second string that also lists the
		// selected system profiles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			volume = getString(R.string.notification_volume_summary_lollipop, volume, ApplicationPreferences.Notifications.SystemProfiles.BatteryCharged.getSelectedValuesDescription(getActivity()));
		findPreference("battery-charged-notification-volume").setSummary(volume);
    }
	
	private void setPlayNotificationsEvenIfSilencedAvailability() {
		Preference preference = findPreference("enable-battery-charged-notifications-even-if-silenced");
		if (preference != null) {
			boolean isEnabled = ApplicationPreferences.getBoolean(getActivity(), "enable-battery-charged-notifications", ApplicationPreferences.ENABLE_BATTERY_CHARGED_NOTIFICATIONS_DEFAULT);
			// Whenever system volume is in use the entry is disabled; otherwise it follows the
			// master "enable notifications" switch.
			preference.setEnabled((ApplicationPreferences.Notifications.Volume.BatteryCharged.isUsingSystemVolume(getActivity())) ? false : isEnabled);
		}
    }

	private void setVibrationSummary() {
		Preference preference = findPreference("battery-charged-vibrate");
		if (preference != null) preference.setSummary(ApplicationPreferences.Notifications.Vibration.BatteryCharged.getSelectedValueDescription(getActivity()));
    }
	
	private void setVibrationPatternAvailability() {
		Preference preference = findPreference("battery-charged-vibration-pattern");
		// Enabled only when notifications are on and the vibration mode is anything other than
		// NO_VIBRATE.
		if (preference != null) preference.setEnabled(
				ApplicationPreferences.getBoolean(getActivity(), "enable-battery-charged-notifications", ApplicationPreferences.ENABLE_BATTERY_CHARGED_NOTIFICATIONS_DEFAULT) &&
				(ApplicationPreferences.NO_VIBRATE.equals(ApplicationPreferences.Notifications.Vibration.BatteryCharged.getSelectedValue(getActivity())) == false));
    }
	
	private void setVibrationPatternSummary() {
		Preference preference = findPreference("battery-charged-vibration-pattern");
		if (preference != null) preference.setSummary(ApplicationPreferences.Notifications.Vibration.BatteryCharged.getVibrationPattern(getActivity()));
    }

	private void setFirstNotificationDelaySummary() {
		int value = ApplicationPreferences.Notifications.Repeats.BatteryCharged.getFirstNotificationDelay(getActivity());
		// A delay of zero or less shows the "off" text; a positive value shows it as a plural
		// count of minutes.
		if (value <= 0) findPreference("battery-charged-notification-delay-first-notification").setSummary(R.string.delay_first_notification_off);
		else findPreference("battery-charged-notification-delay-first-notification").setSummary(getString(R.string.delay_first_notification_on,
				getResources().getQuantityString(R.plurals.minutes_value, value, value)));
    }
	
	private void setRepeatsCountSummary() {
    	// Picks the "until unplugged" or the "max repeats" text; the repeat count is passed to
    	// both as the format argument.
    	findPreference("battery-charged-notification-repeats").setSummary(getString(
				(ApplicationPreferences.Notifications.Repeats.BatteryCharged.isRepeatingUntilUnplugged(getActivity())) ? R.string.repeat_until_unplugged : R.string.repeats_until_max_number_of_repeats,
				ApplicationPreferences.Notifications.Repeats.BatteryCharged.getRepeatsCount(getActivity())));
    }

	private void setRepeatsIntervalSummary() {
		// The interval is passed twice: once to choose the plural form and once as the number
		// inserted into the text.
		findPreference("battery-charged-notification-repeat-interval").setSummary(getResources().getQuantityString(
				R.plurals.repeat_each_minutes,
				ApplicationPreferences.Notifications.Repeats.BatteryCharged.getRepeatsInterval(getActivity()),
				ApplicationPreferences.Notifications.Repeats.BatteryCharged.getRepeatsInterval(getActivity())));
    }
	
	/**
	 * Warns only when AC is in the selection but USB is not. For example, [AC] shows the warning,
	 * while [AC, USB] or [USB] leaves message at 0 and shows nothing.
	 */
	private void showMonitorizedChargerWarningsIfNeeded(List<String> chargers) {
		if (ApplicationPreferences.getBoolean(getActivity(), HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY, false) == false) {
			int message = 0;
			if ((chargers.contains(ApplicationPreferences.MONITORIZED_CHARGER_AC)) && (chargers.contains(ApplicationPreferences.MONITORIZED_CHARGER_USB) == false)) {
				message = R.string.monitorized_charger_usb_not_selected_but_ac_warning;
    		}
			if (message != 0) {
    			ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(message), false);
                dialog.setTitle(R.string.warning);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(DialogInterface d, int which) {
                    	// The hide flag is saved only when the dialog is accepted with its
                    	// checkbox ticked, so closing it any other way keeps the warning active.
                    	if (((ShowMessageDialog) d).isNotShowAnymoreChecked())
                    		ApplicationPreferences.putBoolean(getActivity(), HIDE_MONITORIZED_CHARGER_WARNING_DIALOG_KEY, true);
                   }
                });
                dialog.show();
    		}
		}
    }

	@Override
    public boolean onPreferenceClick(Preference  preference) {
        // Dispatches on the preference key. Each branch seeds a dialog with the stored values, and
        // its accept handler saves and then refreshes. Cancel has no listener, so nothing is
        // saved.
        if ("monitorized-chargers".equals(preference.getKey())) {
        	ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
        			ApplicationPreferences.Notifications.Chargers.getAvailableValuesDescriptions(getActivity()),
        			ApplicationPreferences.Notifications.Chargers.getAvailableValues(),
        			ApplicationPreferences.Notifications.Chargers.BatteryCharged.getSelectedValues(getActivity()));
        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface d, int which) {
	                ApplicationPreferences.Notifications.Chargers.BatteryCharged.setSelectedValues(getActivity(), ((ListSelectionDialog) d).getSelection());
	                // The selection is saved before the warning check, so the warning reflects
	                // what was just stored.
	                showMonitorizedChargerWarningsIfNeeded(((ListSelectionDialog) d).getSelection());
	                setMonitorizedChargersSummary();
	            }
	        });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    		dialog.show();
        } else if ("battery-charged-percent".equals(preference.getKey())) {
	        RangedIntegerAccuratedSelectionDialog dialog = new RangedIntegerAccuratedSelectionDialog(
	        		getActivity(), preference.getTitle().toString(), null,
	        		0, ApplicationPreferences.getInteger(getActivity(), "battery-charged-percent", ApplicationPreferences.BATTERY_CHARGED_PERCENT_DEFAULT), 100);
	        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface d, int which) {
	                ApplicationPreferences.putInteger(getActivity(), "battery-charged-percent", ((RangedIntegerAccuratedSelectionDialog) d).getProgress());
	                setPercentSummary();
	            }
	        });
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	        dialog.show();
        } else if ("battery-charged-notification-volume".equals(preference.getKey())) {
        	VolumeSelectionDialog dialog = new VolumeSelectionDialog(getActivity(), preference.getTitle().toString(),
        			ApplicationPreferences.Notifications.Volume.BatteryCharged.isUsingSystemVolume(getActivity()),
        			ApplicationPreferences.Notifications.Volume.BatteryCharged.getVolume(getActivity()),
        			ApplicationPreferences.Notifications.SystemProfiles.BatteryCharged.getSelectedValues(getActivity()));
        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
        		@Override
            	public void onClick(DialogInterface d, int which) {
	                // The checkbox state and the slider value are saved together as the volume
	                // setting, followed by the chosen system profiles.
	                ApplicationPreferences.Notifications.Volume.BatteryCharged.setVolume(getActivity(), ((VolumeSelectionDialog) d).isChecked(), ((VolumeSelectionDialog) d).getProgress());
	                ApplicationPreferences.Notifications.SystemProfiles.BatteryCharged.setSelectedValues(getActivity(), ((VolumeSelectionDialog) d).getActiveSystemProfiles());
	                setVolumeSummary();
	                // A change of volume mode can enable or disable the "even if silenced" entry,
	                // so its availability is refreshed here too.
	                setPlayNotificationsEvenIfSilencedAvailability();
	            }
	        });
        	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        	dialog.show();
        } else if ("battery-charged-vibrate".equals(preference.getKey())) {
        	ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
        			ApplicationPreferences.Notifications.Vibration.getAvailableValuesDescriptions(getActivity()),
        			ApplicationPreferences.Notifications.Vibration.getAvailableValues(),
        			ApplicationPreferences.Notifications.Vibration.BatteryCharged.getSelectedValue(getActivity()));
        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface d, int which) {
	                ApplicationPreferences.Notifications.Vibration.BatteryCharged.setSelectedValue(getActivity(), ((ListSelectionDialog) d).getSelected());
	                setVibrationSummary();
	                // Choosing or leaving NO_VIBRATE changes whether the pattern entry can be
	                // used, so its availability is refreshed after the summary.
	                setVibrationPatternAvailability();
	            }
	        });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    		dialog.show();
    	} else if ("battery-charged-vibration-pattern".equals(preference.getKey())) {
    		String text = ApplicationPreferences.Notifications.Vibration.BatteryCharged.getVibrationPattern(getActivity());
    		final MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), text, false, getString(R.string.vibration_pattern_description));
    		dialog.setTitle(preference.getTitle());
    		// The neutral button can only be fetched once the dialog is shown. Setting a View
    		// listener on it replaces the dialog's own click handling, so "try" plays the
    		// comma-split pattern without dismissing the dialog.
    		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ApplicationPreferences.Notifications.Vibration.vibrate(getActivity(), dialog.getText().split(","));
						}
					});
				}
			});
    		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface d, int which) {
            		ApplicationPreferences.Notifications.Vibration.BatteryCharged.setVibrationPattern(getActivity(), ((MultiEditTextDialog) d).getText());
            		setVibrationPatternSummary();
            	}
			});
    		// A null listener here just creates the neutral "try" button; its real action is
    		// attached in onShow above.
    		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.try_button), (DialogInterface.OnClickListener) null);
    		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
    		dialog.setOnButtonStateChanged(new MultiEditTextDialog.OnButtonStateChanged() {
    			@Override
    			public boolean onButtonStateChanged(MultiEditTextDialog d, boolean isValid) {
    				if (isValid) {
    					// A pattern only counts as valid if the dialog's own check passes and the
    					// comma-split values also pass isValidVibrationPattern; the result enables
    					// the try button and is returned to the dialog.
    					isValid = ApplicationPreferences.Notifications.Vibration.isValidVibrationPattern(d.getText().split(","));
    				}
    				d.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(isValid);
    				return isValid;
    			}
			});
    		dialog.show();
    	} else if ("battery-charged-notification-delay-first-notification".equals(preference.getKey())) {
    		// A non-positive stored delay means "no delay"; its absolute value keeps the last chosen minutes
    		int delay = ApplicationPreferences.Notifications.Repeats.BatteryCharged.getFirstNotificationDelay(getActivity());
    		RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(
    				getActivity(), preference.getTitle().toString(), getString(R.string.delay_first_notification_description), getString(R.string.no_delay),
    				(delay <= 0), true, FIRST_DELAY_MIN, Math.abs(delay), FIRST_DELAY_MAX);
        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface d, int which) {
            		int progress = ((RangedIntegerSelectionDialog) d).getProgress();
            		// A ticked "no delay" box stores the minutes negated; for example, 10 minutes
            		// ticked is saved as -10, which shows the "off" summary and reopens the dialog
            		// at 10.
            		if (((RangedIntegerSelectionDialog) d).isChecked()) progress = progress * -1;
            		ApplicationPreferences.Notifications.Repeats.BatteryCharged.setFirstNotificationDelay(getActivity(), progress);
	                setFirstNotificationDelaySummary();
	            }
	        });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
    	} else if ("battery-charged-notification-repeats".equals(preference.getKey())) {
    		RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(
    				getActivity(), preference.getTitle().toString(), null, getString(R.string.repeat_until_unplugged),
    				ApplicationPreferences.Notifications.Repeats.BatteryCharged.isRepeatingUntilUnplugged(getActivity()),
    				true, REPEATS_COUNT_MIN, ApplicationPreferences.Notifications.Repeats.BatteryCharged.getRepeatsCount(getActivity()), REPEATS_COUNT_MAX);
        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface d, int which) {
	                // The "until unplugged" flag and the count are saved together, so the count is
	                // kept even when it isn't used.
	                ApplicationPreferences.Notifications.Repeats.BatteryCharged.setRepeatsCount(getActivity(),
	                		((RangedIntegerSelectionDialog) d).isChecked(), ((RangedIntegerSelectionDialog) d).getProgress());
	                setRepeatsCountSummary();
	            }
	        });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        } else if ("battery-charged-notification-repeat-interval".equals(preference.getKey())) {
        	SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), getString(R.string.repeat_interval_description),
        			ApplicationPreferences.Notifications.Repeats.BatteryCharged.getRepeatsInterval(getActivity()),
        			REPEATS_INTERVAL_MIN, REPEATS_INTERVAL_MAX, new String[] { getString(R.string.minutes) }, 0);
        	dialog.setTitle(preference.getTitle());
        	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface d, int which) {
	                ApplicationPreferences.Notifications.Repeats.BatteryCharged.setRepeatsInterval(getActivity(), ((SelectTimeIntervalDialog) d).getValue());
	                setRepeatsIntervalSummary();
	            }
	        });
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	        dialog.show();
    	}
        // Returns true for every key, including keys that no branch matches.
        return true;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("enable-battery-charged-notifications".equals(preference.getKey())) {
			// Switching on without pro features opens the pro dialog and returns false, so the
			// switch stays off; switching off is always accepted.
			if ((((Boolean) newValue).booleanValue()) && (Main.getInstance().canUseProFeatures() == false)) {
				Main.getInstance().showProFunctionDialog(getActivity());
				return false;
			} else {
				// The value is saved before the dependent entries are refreshed, because both
				// refreshers read it back from storage.
				ApplicationPreferences.putBoolean(getActivity(), "enable-battery-charged-notifications", ((Boolean) newValue).booleanValue());
				setPlayNotificationsEvenIfSilencedAvailability();
				setVibrationPatternAvailability();
				// Starts MainService after the master switch changes.
				MainService.startService(getActivity());
			}
        } else if ("stop-battery-charged-notifications-if-battery-percent-descends".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(getActivity(), "stop-battery-charged-notifications-if-battery-percent-descends", ((Boolean) newValue).booleanValue());
		} else if ("enable-percent-instead-of-full-charge-stat".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(getActivity(), "enable-percent-instead-of-full-charge-stat", ((Boolean) newValue).booleanValue());
        } else if ("enable-battery-charged-notifications-even-if-silenced".equals(preference.getKey())) {
			ApplicationPreferences.putBoolean(getActivity(), "enable-battery-charged-notifications-even-if-silenced", ((Boolean) newValue).booleanValue());
        } else if ("battery-charged-sound".equals(preference.getKey())) {
			// A null new value is stored as null; the storage permission is requested only for a
			// non-null sound URI, using REQUEST_READ_EXTERNAL_STORAGE_PERMISSION.
			ApplicationPreferences.putString(getActivity(), "battery-charged-sound", ((newValue == null) ? null : newValue.toString()));
			if (newValue != null) PermissionUtilities.requestExternalMediaReadPermissionIfNeeded(getActivity(), newValue.toString(), REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
			setNotificationSoundSummary();
        }
		// Returning true accepts the new value in the preference UI for every key except a
		// rejected enable.
		return true;
	}
}
