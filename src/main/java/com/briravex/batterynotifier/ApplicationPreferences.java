/*
 * Stores and migrates the app's settings in the default SharedPreferences. It also offers typed
 * get/put helpers, read-once getters that delete the key after reading, preference keys, and
 * defaults read from string resources. initialize must run before any other call. It fills the
 * non-final default fields and the SYSTEM_PROFILES arrays that the getters and upgrade steps rely
 * on, migrates data stored under older layouts, and then stamps the current version. Nested
 * classes group per-event settings (battery charged, battery discharged, plugged, unplugged) for
 * volume, repeats, chargers, vibration and system profiles, and all of them go through the shared
 * helpers here.
 */
package com.briravex.batterynotifier;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.VolumeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so callers never create an instance. All state is either the preferences
 * file reached through a Context or the static default fields that initializeConstants fills.
 */
public class ApplicationPreferences {
	/**
	 * Key under which the layout version of the stored preferences is saved as a float. initialize
	 * compares it against VERSION_VALUE to decide whether upgrade must run.
	 */
	private static final String VERSION_KEY = "version";
	/**
	 * Current layout version. upgrade tests the stored value against thresholds below this, so a
	 * new migration step needs both a higher value here and a new branch in upgrade.
	 */
	private static final float VERSION_VALUE = 6.2f;
	
	/**
	 * Migrates preferences written under an older layout. The branches are tested in order against
	 * the local version, and a step can raise that local copy so that a later branch also runs.
	 * Each write commits on its own, so a failure partway leaves the earlier steps already saved.
	 */
	private static void upgrade(Context context, float version) {
		// Before 3.0 this key held a boolean. It now holds one of the
		// "always"/"never"/"while-charging" strings, and a true value becomes "always" while a
		// false value becomes "never".
		if (version < 3.0f) {
			boolean show = getBoolean(context, SHOW_ICON_AT_STATUS_BAR_KEY, true);
			// The key keeps its name but changes type, so the boolean entry is deleted before the
			// string is written under the same name.
			removeKey(context, SHOW_ICON_AT_STATUS_BAR_KEY);
			putString(context, SHOW_ICON_AT_STATUS_BAR_KEY, show ? SHOW_ICON_AT_STATUS_BAR_ALWAYS : SHOW_ICON_AT_STATUS_BAR_NEVER);
		}
		if (version < 4.0f) {
			// Rescales the stored charged and discharged volumes from the notification stream's
			// maximum to the maximum reported by Volume.getMaxVolume.
			int streamMaxVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			int maxVolume = Notifications.Volume.getMaxVolume(context);
			// Skips the rescale when both maxima are equal, because the values would not change.
			// It also skips it when the stream maximum is zero, which would make the division
			// below divide by zero.
			if ((streamMaxVolume != maxVolume) && (streamMaxVolume != 0)) {
				// Keeps the sign flag by passing back isUsingSystemVolume and rescales only the
				// magnitude with integer division. For example, volume 6 with a new max of 15 and
				// an old max of 7 gives 6*15/7 = 90/7 = 12.
				Notifications.Volume.BatteryCharged.setVolume(context, Notifications.Volume.BatteryCharged.isUsingSystemVolume(context), Notifications.Volume.BatteryCharged.getVolume(context) * maxVolume / streamMaxVolume);
				Notifications.Volume.BatteryDischarged.setVolume(context, Notifications.Volume.BatteryDischarged.isUsingSystemVolume(context), Notifications.Volume.BatteryDischarged.getVolume(context) * maxVolume / streamMaxVolume);
				// Raising the local version to exactly 4.0 makes the next branch run in the same
				// pass, so both rescales apply one after the other.
				version = 4.0f;
			}
		}
		// Runs only when the version is exactly 4.0, either as stored or as raised by the step
		// above. It rescales volumes that were kept on the music stream's scale to the
		// notification stream's scale.
		if (version == 4.0f) {
			int streamMaxvolumeMusic = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int streamMaxVolumeNotification = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			// Skips the rescale when both maxima are equal or when the music maximum is zero, so
			// the division below never divides by zero.
			if ((streamMaxvolumeMusic != streamMaxVolumeNotification) && (streamMaxvolumeMusic != 0)) {
				// Integer rescale from the music range to the notification range. For example,
				// volume 10 with a music max of 15 and a notification max of 7 gives 10*7/15 =
				// 70/15 = 4.
				Notifications.Volume.BatteryCharged.setVolume(context, Notifications.Volume.BatteryCharged.isUsingSystemVolume(context), Notifications.Volume.BatteryCharged.getVolume(context) * streamMaxVolumeNotification / streamMaxvolumeMusic);
				Notifications.Volume.BatteryDischarged.setVolume(context, Notifications.Volume.BatteryDischarged.isUsingSystemVolume(context), Notifications.Volume.BatteryDischarged.getVolume(context) * streamMaxVolumeNotification / streamMaxvolumeMusic);
			}
		}
		// Runs only when the stored version is exactly 5.0 and the device is on API 21 or newer.
		// It turns the old per-event "even if silenced" boolean into a list of system profiles.
		if ((version == 5.0f) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			// A true flag selects every pre-API-23 profile (normal, prioritary, none). A false
			// flag selects only normal. The old boolean key is read but not removed.
			Notifications.SystemProfiles.BatteryCharged.setSelectedValues(context, Arrays.asList(getBoolean(context, ENABLE_BATTERY_CHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_KEY, ENABLE_BATTERY_CHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_DEFAULT) ?
					new String[] { SYSTEM_PROFILE_NORMAL, SYSTEM_PROFILE_PRIORITARY, SYSTEM_PROFILE_NONE } : new String[] { SYSTEM_PROFILE_NORMAL }));
			Notifications.SystemProfiles.BatteryDischarged.setSelectedValues(context, Arrays.asList(getBoolean(context, ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_KEY, ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_DEFAULT) ?
					new String[] { SYSTEM_PROFILE_NORMAL, SYSTEM_PROFILE_PRIORITARY, SYSTEM_PROFILE_NONE } : new String[] { SYSTEM_PROFILE_NORMAL }));
		}
		// From API 23 on, the single "none" profile is replaced by two profiles, so stored profile
		// lists for all four events are rewritten. Devices below API 23 keep "none" unchanged.
		if (version < 6.1f) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The fallbacks here are the plain resource defaults, not the minapi_23 ones,
				// because a key that was never written must be read as the old layout would have
				// read it.
				Map<String,String> defaults = new HashMap<String,String>();
				defaults.put(ENABLE_BATTERY_CHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, context.getString(R.string.enable_battery_charged_notifications_according_to_the_system_profile_default));
				defaults.put(ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, context.getString(R.string.enable_battery_discharged_notifications_according_to_the_system_profile_default));
				defaults.put(ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, context.getString(R.string.enable_device_plugged_to_charger_notification_according_to_the_system_profile_default));
				defaults.put(ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, context.getString(R.string.enable_device_unplugged_from_charger_notification_according_to_the_system_profile_default));
				// Walks the four profile-list keys in HashMap order. The order does not matter
				// because each key is rewritten on its own.
				for (String key : defaults.keySet()) {
					String values = getString(context, key, defaults.get(key));
					if (values != null) {
						// Splits the comma-joined list so the entry for the old profile can be
						// found and replaced in place.
						String[] parts = values.split(SYSTEM_PROFILES_SEPARATOR);
						if ((parts != null) && (parts.length > 0)) {
							// The old "none" profile is split into "only alarms" and "silent all" since API 23
							int position = -1;
							// The loop condition stops the scan at the first match, so only the
							// first "none" entry is replaced.
							for (int i = 0; (position < 0) && (i < parts.length); i++)
								if (SYSTEM_PROFILE_NONE.equals(parts[i])) position = i;
							if (position >= 0) {
								// Replaces the entry with two entries in one slot. For example,
								// "normal,none" becomes "normal,only-alarms,silent-all" once the
								// parts are joined again.
								parts[position] = String.format("%s%s%s", SYSTEM_PROFILE_SILENT_ALL_EXCEPT_ALARMS, SYSTEM_PROFILES_SEPARATOR, SYSTEM_PROFILE_SILENT_ALL);
								// Writes back only when a "none" entry was found, so untouched
								// keys keep their stored or absent state.
								putString(context, key, StringUtilities.join(parts, SYSTEM_PROFILES_SEPARATOR));
							}
						}
					}
				}
			}
		}
		// Deletes a key that later versions no longer read.
		if (version < 6.2f)
			removeKey(context, "cookies-consent-obtained");
	}
	/**
	 * Loads every resource-backed default into the static fields. Integer defaults go through
	 * Integer.parseInt, which throws NumberFormatException on a non-numeric resource. Boolean
	 * defaults go through Boolean.parseBoolean, which yields true only for "true" in any letter
	 * case.
	 */
	private static void initializeConstants(Context context) {
		BATTERY_LOW_LIMIT_DEFAULT = Integer.parseInt(context.getString(R.string.battery_low_limit_default));
		BATTERY_CHARGED_LIMIT_DEFAULT = Integer.parseInt(context.getString(R.string.battery_charged_limit_default));
		SHOW_STATUSBAR_NOTIFICATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_statusbar_notification_default));
		SHOW_ICON_AT_STATUS_BAR_DEFAULT = context.getString(R.string.show_icon_at_status_bar_default);
		BATTERY_ICON_STYLE_DEFAULT = context.getString(R.string.battery_icon_style_default);
		SHOW_BATTERY_REMAINING_TIME_AT_NOTIFICATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_battery_remaining_time_estimation_at_notification_default));
		SHOW_STATISTICS_AT_NOTIFICATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_battery_statistics_at_notification_default));
		SHOW_DEVICE_PLUG_AND_UNPLUG_TIME_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_device_plug_unplug_time_default));
		SHOW_DEVICE_BOOT_TIME_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_device_boot_time_default));
		HIDE_NOTIFICATION_FROM_SECURE_LOCKSCREEN_DEFAULT = Boolean.parseBoolean(context.getString(R.string.hide_notification_from_secure_lockscreen_default));
		SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silence_sounds_if_wearable_connected_default));
		SILENCE_SOUNDS_IF_SCREEN_ON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silence_sounds_if_screen_on_default));
		SILENCE_SOUNDS_WHILE_IN_CALL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silence_sounds_while_in_call_default));
		TEMPERATURE_FORMAT_CELSIUS = context.getString(R.string.temperature_format_celsius_value);
		TEMPERATURE_FORMAT_FAHRENHEIT = context.getString(R.string.temperature_format_fahrenheit_value);
		TEMPERATURE_FORMAT_KELVIN = context.getString(R.string.temperature_format_kelvin_value);
		TEMPERATURE_FORMAT_DEFAULT = context.getString(R.string.temperature_format_default);
		// The separator used to join and split the monitored-charger lists comes from a resource.
		// Stored lists and the default resources must therefore use the same separator text.
		MONITORIZED_CHARGERS_SEPARATOR = context.getString(R.string.monitorized_charger_values_separator);
		MONITORIZED_CHARGER_AC = context.getString(R.string.monitorized_charger_ac_charger_value);
		MONITORIZED_CHARGER_WIRELESS = context.getString(R.string.monitorized_charger_wireless_charger_value);
		MONITORIZED_CHARGER_USB = context.getString(R.string.monitorized_charger_usb_charger_value);
		NO_VIBRATE = context.getString(R.string.no_vibrate_value);
		VIBRATE_ALLWAYS = context.getString(R.string.vibrate_allways_value);
		VIBRATE_DEPENDING_OF_SYSTEM_SETTINGS = context.getString(R.string.vibrate_depending_of_system_settings_value);
		ENABLE_BATTERY_CHARGED_NOTIFICATIONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_battery_charged_notifications_default));
		MONITORIZED_CHARGERS_DEFAULT = context.getString(R.string.monitorized_charger_default);
		ENABLE_PERCENT_INSTEAD_OF_FULL_CHARGE_STAT_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_percent_instead_of_full_charge_stat_default));
		BATTERY_CHARGED_PERCENT_DEFAULT = Integer.parseInt(context.getString(R.string.battery_charged_percent_default));
		BATTERY_CHARGED_NOTIFICATION_VOLUME_DEFAULT = Integer.parseInt(context.getString(R.string.battery_charged_notification_volume_default));
		ENABLE_BATTERY_CHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_battery_charged_notifications_even_if_silenced_default));
		// From API 23 on, the minapi_23 variant of the profile-list default is used, matching the
		// four-profile set chosen below.
		ENABLE_BATTERY_CHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT = context.getString((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? R.string.enable_battery_charged_notifications_according_to_the_system_profile_default : R.string.enable_battery_charged_notifications_according_to_the_system_profile_default_minapi_23);
		// SYSTEM_PROFILES and SYSTEM_PROFILES_DESCRIPTIONS are parallel arrays: the description at
		// index i labels the value at index i. Any edit must keep both arrays in the same order
		// and the same length.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			SYSTEM_PROFILES = new String[] { SYSTEM_PROFILE_NORMAL, SYSTEM_PROFILE_PRIORITARY, SYSTEM_PROFILE_NONE };
			SYSTEM_PROFILES_DESCRIPTIONS = new String[] { context.getString(R.string.system_profile_normal), context.getString(R.string.system_profile_prioritary), context.getString(R.string.system_profile_none) };
		} else {
			// On API 23 and above the list has four profiles, with "none" replaced by only-alarms
			// and silent-all. This matches the mapping done by SystemProfiles.getActive.
			SYSTEM_PROFILES = new String[] { SYSTEM_PROFILE_NORMAL, SYSTEM_PROFILE_PRIORITARY, SYSTEM_PROFILE_SILENT_ALL_EXCEPT_ALARMS, SYSTEM_PROFILE_SILENT_ALL };
			SYSTEM_PROFILES_DESCRIPTIONS = new String[] { context.getString(R.string.system_profile_normal), context.getString(R.string.system_profile_prioritary), context.getString(R.string.system_profile_silent_all_except_alarms), context.getString(R.string.system_profile_silent_all) };
		}
		BATTERY_CHARGED_VIBRATE_DEFAULT = context.getString(R.string.battery_charged_vibration_default);
		BATTERY_CHARGED_VIBRATION_PATTERN_DEFAULT = context.getString(R.string.battery_charged_vibration_pattern_default);
		BATTERY_CHARGED_NOTIFICATION_DELAY_FIRST_NOTIFICATION_DEFAULT = Integer.parseInt(context.getString(R.string.battery_charged_notification_delay_first_notification_default));
		BATTERY_CHARGED_NOTIFICATION_REPEAT_INTERVAL_DEFAULT = Integer.parseInt(context.getString(R.string.battery_charged_notification_repeat_interval_default));
		BATTERY_CHARGED_NOTIFICATION_REPEATS_DEFAULT = Integer.parseInt(context.getString(R.string.battery_charged_notification_repeats_default));
		ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_battery_discharged_notifications_default));
		BATTERY_DISCHARGED_PERCENT_DEFAULT = Integer.parseInt(context.getString(R.string.battery_discharged_percent_default));
		BATTERY_DISCHARGED_NOTIFICATION_VOLUME_DEFAULT = Integer.parseInt(context.getString(R.string.battery_discharged_notification_volume_default));
		ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_battery_discharged_notifications_even_if_silenced_default));
		ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT = context.getString((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? R.string.enable_battery_discharged_notifications_according_to_the_system_profile_default : R.string.enable_battery_discharged_notifications_according_to_the_system_profile_default_minapi_23);
		BATTERY_DISCHARGED_VIBRATE_DEFAULT = context.getString(R.string.battery_discharged_vibration_default);
		BATTERY_DISCHARGED_VIBRATION_PATTERN_DEFAULT = context.getString(R.string.battery_discharged_vibration_pattern_default);
		BATTERY_DISCHARGED_NOTIFICATION_REPEAT_INTERVAL_DEFAULT = Integer.parseInt(context.getString(R.string.battery_discharged_notification_repeat_interval_default));
		BATTERY_DISCHARGED_NOTIFICATION_REPEATS_DEFAULT = Integer.parseInt(context.getString(R.string.battery_discharged_notification_repeats_default));
		ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_device_plugged_to_charger_notification_default));
		DEVICE_PLUGGED_TO_CHARGER_MONITORIZED_CHARGERS_DEFAULT = context.getString(R.string.device_plugged_to_charger_monitorized_charger_default);
		DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_VOLUME_DEFAULT = Integer.parseInt(context.getString(R.string.device_plugged_to_charger_notification_volume_default));
		ENABLE_DEVICE_PLUGGED_TO_CHARGER_PLAY_NOTIFICATION_EVEN_IF_SILENCED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_device_plugged_to_charger_play_notification_even_if_silenced_default));
		ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT = context.getString((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? R.string.enable_device_plugged_to_charger_notification_according_to_the_system_profile_default : R.string.enable_device_plugged_to_charger_notification_according_to_the_system_profile_default_minapi_23);
		DEVICE_PLUGGED_TO_CHARGER_VIBRATE_DEFAULT = context.getString(R.string.device_plugged_to_charger_vibrate_default);
		DEVICE_PLUGGED_TO_CHARGER_VIBRATION_PATTERN_DEFAULT = context.getString(R.string.device_plugged_to_charger_vibration_pattern_default);
		ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_device_unplugged_from_charger_notification_default));
		DEVICE_UNPLUGGED_FROM_CHARGER_MONITORIZED_CHARGERS_DEFAULT = context.getString(R.string.device_unplugged_from_charger_monitorized_charger_default);
		DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_VOLUME_DEFAULT = Integer.parseInt(context.getString(R.string.device_unplugged_from_charger_notification_volume_default));
		ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_PLAY_NOTIFICATION_EVEN_IF_SILENCED_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_device_unplugged_from_charger_play_notification_even_if_silenced_default));
		ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT = context.getString((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? R.string.enable_device_unplugged_from_charger_notification_according_to_the_system_profile_default : R.string.enable_device_unplugged_from_charger_notification_according_to_the_system_profile_default_minapi_23);
		DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATE_DEFAULT = context.getString(R.string.device_unplugged_from_charger_vibrate_default);
		DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATION_PATTERN_DEFAULT = context.getString(R.string.device_unplugged_from_charger_vibration_pattern_default);
	}
	
	// =====================================================================================================================================================
	// GENERAL PART
	// =====================================================================================================================================================
	
	public static float getPreferencesVersion(Context context) {
		// Any exception while reading, for example a value stored under this key with another
		// type, is treated as version 0.0. That sends initialize through every upgrade step.
		try {
			return getFloat(context, VERSION_KEY, 0.0f);
		} catch (Exception e) {
			return 0.0f;
		}
	}

	/**
	 * Entry point that must run before any other call, because until then the String defaults are
	 * null, the int defaults 0 and the boolean defaults false.
	 */
	public static void initialize(Context context) {
		// Constants are loaded before upgrade, because the upgrade steps read defaults such as the
		// "even if silenced" flags and compare against the profile constants.
		initializeConstants(context);
		float version = getPreferencesVersion(context);
		// Exact float comparison against the constant. A stored version higher than VERSION_VALUE
		// skips upgrade and is simply overwritten with the current value.
		if (version != VERSION_VALUE) {
			if (version < VERSION_VALUE) upgrade(context, version);
			// The version is stamped only after upgrade returns, so an exception during migration
			// leaves the old version stored and the migration is tried again on the next
			// initialize.
			putFloat(context, VERSION_KEY, VERSION_VALUE);
		}
	}
	
	/**
	 * Every helper below gets the package's default preferences file from here, so all keys in
	 * this class share one namespace.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defvalue) {
		return getPreferences(context).getBoolean(key, defvalue);
	}
	
	/**
	 * Returns the stored value, or defvalue when the key is absent, and then deletes the key. A
	 * second call therefore returns defvalue.
	 */
	public static boolean getOneTimeBoolean(Context context, String key, boolean defvalue) {
		boolean result = getBoolean(context, key, defvalue);
		// commit writes synchronously and blocks the calling thread until the write finishes. This
		// holds for every put and remove helper in this class.
		getPreferences(context).edit().remove(key).commit();
		return result;
	}
	
	public static void putBoolean(Context context, String key, boolean value) {
		// Each setter commits its own edit, so several related puts are not grouped into one
		// atomic change.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getInteger(Context context, String key, int defvalue) {
		return getPreferences(context).getInt(key, defvalue);
	}

	/**
	 * Integer read-once: returns the stored int or defvalue, then removes the key.
	 */
	public static int getOneTimeInteger(Context context, String key, int defvalue) {
		int result = getInteger(context, key, defvalue);
		getPreferences(context).edit().remove(key).commit();
		return result;
	}
	
	public static void putInteger(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key, long defvalue) {
		return getPreferences(context).getLong(key, defvalue);
	}
	
	/**
	 * Long read-once: returns the stored long or defvalue, then removes the key.
	 */
	public static long getOneTimeLong(Context context, String key, long defvalue) {
		long result = getLong(context, key, defvalue);
		getPreferences(context).edit().remove(key).commit();
		return result;
	}
	
	public static void putLong(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}
	
	public static String getString(Context context, String key, String defvalue) {
		return getPreferences(context).getString(key, defvalue);
	}
	
	/**
	 * The same read-and-clear pattern for a string.
	 */
	public static String getOneTimeString(Context context, String key, String defvalue) {
		String result = getString(context, key, defvalue);
		getPreferences(context).edit().remove(key).commit();
		return result;
	}
	
	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}
	
	/**
	 * Reads a string set, returning defvalue when the key is absent.
	 */
	public static Set<String> getStrings(Context context, String key, Set<String> defvalue) {
		return getPreferences(context).getStringSet(key, defvalue);
	}

	/**
	 * Returns the stored set or defvalue, then removes the key. The set returned by getStringSet
	 * should not be modified by callers.
	 */
	public static Set<String> getOneTimeStrings(Context context, String key, Set<String> defvalue) {
		Set<String> result = getStrings(context, key, defvalue);
		getPreferences(context).edit().remove(key).commit();
		return result;
	}
	
	public static void putStrings(Context context, String key, Set<String> value) {
		// The key is removed in its own commit before the new set is written, so the stored entry
		// is always replaced rather than merged with the old set.
		removeKey(context, key);
		getPreferences(context).edit().putStringSet(key, value).commit();
	}
	
	public static void putStrings(Context context, String key, List<String> value) {
		// Copying into a HashSet drops duplicate entries and does not keep the list's order.
		putStrings(context, key, new HashSet<String>(value));
	}

	public static float getFloat(Context context, String key, float defvalue) {
		return getPreferences(context).getFloat(key, defvalue);
	}
	
	/**
	 * The float form of read-and-clear.
	 */
	public static float getOneTimeFloat(Context context, String key, float defvalue) {
		float result = getFloat(context, key, defvalue);
		getPreferences(context).edit().remove(key).commit();
		return result;
	}
	
	public static void putFloat(Context context, String key, float value) {
		getPreferences(context).edit().putFloat(key, value).commit();
	}
	
	/**
	 * True when the key exists, whatever its type.
	 */
	public static boolean hasKey(Context context, String key) {
		return getPreferences(context).contains(key);
	}
	
	public static void removeKey(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
	
	// =====================================================================================================================================================
	// TEMPERATURE PART
	// =====================================================================================================================================================
	
	public static final String TEMPERATURE_FORMAT_KEY = "temperature-format";
	/**
	 * Stored values for the three temperature formats and the default format, all read from
	 * resources by initializeConstants. A null value here means initialize has not run yet.
	 */
	public static String TEMPERATURE_FORMAT_CELSIUS, TEMPERATURE_FORMAT_FAHRENHEIT, TEMPERATURE_FORMAT_KELVIN, TEMPERATURE_FORMAT_DEFAULT; 

	public static class Temperature {
		/**
		 * Returns a new fixed-size list on every call, in the order Celsius, Fahrenheit, Kelvin.
		 * Callers may replace elements but cannot add or remove them.
		 */
		public static List<String> getAvailableTemperatureFormats(Context context) {
			return Arrays.asList(TEMPERATURE_FORMAT_CELSIUS, TEMPERATURE_FORMAT_FAHRENHEIT, TEMPERATURE_FORMAT_KELVIN);
		}

		/**
		 * Replaces each stored value with its display label in the same position, so index i of
		 * this list labels index i of getAvailableTemperatureFormats. Any value that is not
		 * Fahrenheit or Kelvin gets the Celsius label.
		 */
		public static List<String> getAvailableTemperatureFormatStrings(Context context) {
			List<String> formats = getAvailableTemperatureFormats(context);
			for (int i = 0, l = formats.size(); i < l; ++i) {
				if (TEMPERATURE_FORMAT_FAHRENHEIT.equals(formats.get(i)))
					formats.set(i, context.getString(R.string.temperature_format_fahrenheit));
				else if (TEMPERATURE_FORMAT_KELVIN.equals(formats.get(i)))
					formats.set(i, context.getString(R.string.temperature_format_kelvin));
				else
					formats.set(i, context.getString(R.string.temperature_format_celsius));
			}
			return formats;
		}
		
		/**
		 * Returns the display label of the selected format. A missing or unknown stored value
		 * falls back to the Celsius label.
		 */
		public static String getTemperatureFormat(Context context) {
			String format = getTemperatureFormatValue(context);
			if (TEMPERATURE_FORMAT_FAHRENHEIT.equals(format))
				format = context.getString(R.string.temperature_format_fahrenheit);
			else if (TEMPERATURE_FORMAT_KELVIN.equals(format))
				format = context.getString(R.string.temperature_format_kelvin);
			else
				format = context.getString(R.string.temperature_format_celsius);
			return format;
		}

		private static String getTemperatureString(Context context, int format, float value) {
			// Uses the no-decimals pattern only when the float has no fractional part. For
			// example, 77.0f matches (int) 77 and is formatted without decimals, while 298.15f
			// differs from 298 and uses the decimals pattern. The inner result is then placed into
			// the unit pattern.
			return context.getString(format, context.getString((value == ((int) value)) ? R.string.temperature_without_decimals : R.string.temperature_with_decimals, value));
		}
		
		/**
		 * Input is in Celsius and is converted for the selected format. For example, 25°C gives
		 * 25*9/5+32 = 77 in Fahrenheit and 25+273.15 = 298.15 in Kelvin. An unknown format falls
		 * through to Celsius.
		 */
		public static String getTemperatureString(Context context, float temperature) {
			String format = getTemperatureFormatValue(context);
			if (TEMPERATURE_FORMAT_FAHRENHEIT.equals(format))
				return getTemperatureString(context, R.string.temperature_fahrenheit, (temperature * 9.0f / 5.0f) + 32.0f);
			else if (TEMPERATURE_FORMAT_KELVIN.equals(format))
				return getTemperatureString(context, R.string.temperature_kelvin, temperature + 273.15f);
			else
				return getTemperatureString(context, R.string.temperature_celsius, temperature);
		}
		
		public static void setTemperatureFormat(Context context, String format) {
			putString(context, TEMPERATURE_FORMAT_KEY, format);
		}
		
		/**
		 * The raw stored format value, or the resource default when nothing is stored.
		 */
		public static String getTemperatureFormatValue(Context context) {
			return getString(context, TEMPERATURE_FORMAT_KEY, TEMPERATURE_FORMAT_DEFAULT);
		}
	}
	
	// =====================================================================================================================================================
	// VOLTAGE PART
	// =====================================================================================================================================================

	public static class Voltage {
		private static String getVoltageString(Context context, int format, float voltage) {
			// Same rule as for temperatures: a whole-number voltage such as 4.0f uses the
			// no-decimals pattern, and 3.85f uses the decimals pattern.
			return context.getString(format, context.getString((voltage == ((int) voltage)) ? R.string.voltage_without_decimals : R.string.voltage_with_decimals, voltage));
		}
		
		public static String getVoltageValue(Context context, float voltage) {
			return getVoltageString(context, R.string.voltage_value, voltage);
		}
	}
	
	// =====================================================================================================================================================
	// MONITORIZED CHARGERS PART
	// =====================================================================================================================================================

	public static final String MONITORIZED_CHARGERS_KEY = "monitorized-chargers";
	/**
	 * Default list, separator and the three charger values, all loaded from resources. A stored
	 * charger list is these values joined with MONITORIZED_CHARGERS_SEPARATOR.
	 */
	public static String MONITORIZED_CHARGERS_DEFAULT, MONITORIZED_CHARGERS_SEPARATOR, MONITORIZED_CHARGER_AC, MONITORIZED_CHARGER_WIRELESS, MONITORIZED_CHARGER_USB;
	/**
	 * Separate charger lists for the plugged and unplugged notifications, so each event can watch
	 * a different set of chargers from the battery-charged list.
	 */
	public static final String DEVICE_PLUGGED_TO_CHARGER_MONITORIZED_CHARGERS_KEY = "device-plugged-to-charger-monitorized-chargers";
	public static String DEVICE_PLUGGED_TO_CHARGER_MONITORIZED_CHARGERS_DEFAULT;
	public static final String DEVICE_UNPLUGGED_FROM_CHARGER_MONITORIZED_CHARGERS_KEY = "device-unplugged-from-charger-monitorized-chargers";
	public static String DEVICE_UNPLUGGED_FROM_CHARGER_MONITORIZED_CHARGERS_DEFAULT;
	
	// =====================================================================================================================================================
	// HIDE NOTIFICATION FROM SECURE LOCKSCREEN PART
	// =====================================================================================================================================================
	
	public static final String HIDE_NOTIFICATION_FROM_SECURE_LOCKSCREEN_KEY = "hide-notification-from-secure-lockscreen";
	/**
	 * Non-final default filled by initializeConstants, like every other resource-backed default
	 * below.
	 */
	public static boolean HIDE_NOTIFICATION_FROM_SECURE_LOCKSCREEN_DEFAULT;

	// =====================================================================================================================================================
	// SHOW STATUSBAR NOTIFICATION PART
	// =====================================================================================================================================================
	
	public static final String SHOW_STATUSBAR_NOTIFICATION_KEY = "show-statusbar-notification";
	public static boolean SHOW_STATUSBAR_NOTIFICATION_DEFAULT;

	// =====================================================================================================================================================
	// SHOW ICON AT STATUS BAR PART
	// =====================================================================================================================================================
	
	public static final String SHOW_ICON_AT_STATUS_BAR_KEY = "show-icon-at-status-bar";
	/**
	 * Stored string values for the status-bar icon setting. The 3.0 upgrade writes "always" or
	 * "never" from the old boolean.
	 */
	public static final String SHOW_ICON_AT_STATUS_BAR_ALWAYS = "always";
	public static final String SHOW_ICON_AT_STATUS_BAR_ONLY_WHILE_DEVICE_CHARGING = "while-charging";
	public static final String SHOW_ICON_AT_STATUS_BAR_NEVER = "never";
	public static String SHOW_ICON_AT_STATUS_BAR_DEFAULT;
	public static final String BATTERY_ICON_STYLE_KEY = "battery-icon-style";
	public static final String BATTERY_ICON_STYLE_VERTICAL_ICON = "vertical-icon";
	public static final String BATTERY_ICON_STYLE_TEXT = "text";
	public static String BATTERY_ICON_STYLE_DEFAULT;

	// =====================================================================================================================================================
	// BATTERY LIMITS PART
	// =====================================================================================================================================================

	public static int BATTERY_LOW_LIMIT_DEFAULT;
	/**
	 * Resource-backed percent limits. They stay 0 until initialize runs.
	 */
	public static int BATTERY_CHARGED_LIMIT_DEFAULT;

	// =====================================================================================================================================================
	// BATTERY CHARGED NOTIFICATIONS PART
	// =====================================================================================================================================================

	public static final String ENABLE_BATTERY_CHARGED_NOTIFICATIONS_KEY = "enable-battery-charged-notifications";
	public static boolean ENABLE_BATTERY_CHARGED_NOTIFICATIONS_DEFAULT;
	public static final String ENABLE_BATTERY_CHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_KEY = "enable-battery-charged-notifications-even-if-silenced";
	public static boolean ENABLE_BATTERY_CHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_DEFAULT;
	public static final String ENABLE_BATTERY_CHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY = "enable-battery-charged-notifications-according-to-the-system-profile";
	public static String ENABLE_BATTERY_CHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT;
	public static final String ENABLE_PERCENT_INSTEAD_OF_FULL_CHARGE_STAT_KEY = "enable-percent-instead-of-full-charge-stat";
	public static boolean ENABLE_PERCENT_INSTEAD_OF_FULL_CHARGE_STAT_DEFAULT;
	public static final String BATTERY_CHARGED_PERCENT_KEY = "battery-charged-percent";
	public static int BATTERY_CHARGED_PERCENT_DEFAULT;
	/**
	 * Key for the charged-notification sound. It has no default field here, so callers supply
	 * their own fallback.
	 */
	public static final String BATTERY_CHARGED_NOTIFICATION_SOUND_KEY = "battery-charged-sound";

	// =====================================================================================================================================================
	// BATTERY DISCHARGED NOTIFICATIONS PART
	// =====================================================================================================================================================

	public static final String ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_KEY = "enable-battery-discharged-notifications";
	public static boolean ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_DEFAULT;
	public static final String ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_KEY = "enable-battery-discharged-notifications-even-if-silenced";
	public static boolean ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_DEFAULT;
	public static final String ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY = "enable-battery-discharged-notifications-according-to-the-system-profile";
	public static String ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT;
	public static final String BATTERY_DISCHARGED_PERCENT_KEY = "battery-discharged-percent";
	public static int BATTERY_DISCHARGED_PERCENT_DEFAULT;
	public static final String BATTERY_DISCHARGED_NOTIFICATION_SOUND_KEY = "battery-discharged-sound";

	// =====================================================================================================================================================
	// DEVICE PLUGGED TO CHARGER NOTIFICATION PART
	// =====================================================================================================================================================

	public static final String ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_KEY = "enable-device-plugged-to-charger-notification";
	public static boolean ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_DEFAULT;
	public static final String ENABLE_DEVICE_PLUGGED_TO_CHARGER_PLAY_NOTIFICATION_EVEN_IF_SILENCED_KEY = "enable-device-plugged-to-charger-play-notification-even-if-silenced";
	public static boolean ENABLE_DEVICE_PLUGGED_TO_CHARGER_PLAY_NOTIFICATION_EVEN_IF_SILENCED_DEFAULT;
	public static final String ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY = "enable-device-plugged-to-charger-notification-according-to-the-system-profile";
	public static String ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT;
	/**
	 * Key for the plugged-notification sound. It has no default field in this class.
	 */
	public static final String DEVICE_PLUGGED_TO_CHARGER_SOUND_KEY = "device-plugged-to-charged-sound";

	// =====================================================================================================================================================
	// DEVICE UNPLUGGED FROM CHARGER NOTIFICATION PART
	// =====================================================================================================================================================

	public static final String ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_KEY = "enable-device-unplugged-from-charger-notification";
	public static boolean ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_DEFAULT;
	public static final String ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_PLAY_NOTIFICATION_EVEN_IF_SILENCED_KEY = "enable-device-unplugged-from-charger-play-notification-even-if-silenced";
	public static boolean ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_PLAY_NOTIFICATION_EVEN_IF_SILENCED_DEFAULT;
	public static final String ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY = "enable-device-unplugged-from-charger-notification-according-to-the-system-profile";
	public static String ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT;
	public static final String DEVICE_UNPLUGGED_FROM_CHARGER_SOUND_KEY = "device-unplugged-from-charged-sound";

	// =====================================================================================================================================================
	// NOTIFICATION SOUNDS PART
	// =====================================================================================================================================================

	public static final String PLUGGED_NOTIFICATION_SOUND_KEY = "plugged-notification-sound";
	public static final String UNPLUGGED_NOTIFICATION_SOUND_KEY = "unplugged-notification-sound";

	// =====================================================================================================================================================
	// SILENCE SOUNDS PART
	// =====================================================================================================================================================

	public static final String SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_KEY = "silence-sounds-if-wearable-connected-key";
	public static boolean SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT;
	public static final String SILENCE_SOUNDS_IF_SCREEN_ON_KEY = "silence-sounds-if-screen-on";
	public static boolean SILENCE_SOUNDS_IF_SCREEN_ON_DEFAULT;
	public static final String SILENCE_SOUNDS_WHILE_IN_CALL_KEY = "silence-sounds-while-in-call";
	public static boolean SILENCE_SOUNDS_WHILE_IN_CALL_DEFAULT;

	// =====================================================================================================================================================
	// NOTIFICATIONS PART
	// =====================================================================================================================================================

	public static final String BATTERY_DISCHARGED_NOTIFICATION_REPEATS_KEY = "battery-discharged-notification-repeats";
	public static int BATTERY_DISCHARGED_NOTIFICATION_REPEATS_DEFAULT;
	public static final String BATTERY_CHARGED_NOTIFICATION_REPEATS_KEY = "battery-charged-notification-repeats";
	public static int BATTERY_CHARGED_NOTIFICATION_REPEATS_DEFAULT;
	public static final String BATTERY_CHARGED_NOTIFICATION_DELAY_FIRST_NOTIFICATION_KEY = "battery-charged-notification-delay-first-notification";
	public static int BATTERY_CHARGED_NOTIFICATION_DELAY_FIRST_NOTIFICATION_DEFAULT;
	public static final String BATTERY_CHARGED_NOTIFICATION_REPEAT_INTERVAL_KEY = "battery-charged-notification-repeat-interval";
	public static int BATTERY_CHARGED_NOTIFICATION_REPEAT_INTERVAL_DEFAULT;
	public static final String BATTERY_DISCHARGED_NOTIFICATION_REPEAT_INTERVAL_KEY = "battery-discharged-notification-repeat-interval";
	public static int BATTERY_DISCHARGED_NOTIFICATION_REPEAT_INTERVAL_DEFAULT;

	/**
	 * Volume settings store a negative value when the system volume is used and a positive value
	 * for the app's own volume. See Volume.
	 */
	public static final String BATTERY_CHARGED_NOTIFICATION_VOLUME_KEY = "battery-charged-notification-volume";
	public static int BATTERY_CHARGED_NOTIFICATION_VOLUME_DEFAULT;
	public static final String BATTERY_DISCHARGED_NOTIFICATION_VOLUME_KEY = "battery-discharged-notification-volume";
	public static int BATTERY_DISCHARGED_NOTIFICATION_VOLUME_DEFAULT;
	public static final String DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_VOLUME_KEY = "device-plugged-to-charger-notification-volume";
	public static int DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_VOLUME_DEFAULT;
	public static final String DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_VOLUME_KEY = "device-unplugged-from-charger-notification-volume";
	public static int DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_VOLUME_DEFAULT;

	/**
	 * Stored values of the three vibration modes, loaded from resources. The per-event vibrate
	 * keys hold one of them.
	 */
	public static String NO_VIBRATE, VIBRATE_ALLWAYS, VIBRATE_DEPENDING_OF_SYSTEM_SETTINGS;
	public static final String BATTERY_CHARGED_VIBRATE_KEY = "battery-charged-vibrate";
	public static String BATTERY_CHARGED_VIBRATE_DEFAULT;
	public static final String BATTERY_CHARGED_VIBRATION_PATTERN_KEY = "battery-charged-vibration-pattern";
	public static String BATTERY_CHARGED_VIBRATION_PATTERN_DEFAULT;
	public static final String BATTERY_DISCHARGED_VIBRATE_KEY = "battery-discharged-vibrate";
	public static String BATTERY_DISCHARGED_VIBRATE_DEFAULT;
	public static final String BATTERY_DISCHARGED_VIBRATION_PATTERN_KEY = "battery-discharged-vibration-pattern";
	public static String BATTERY_DISCHARGED_VIBRATION_PATTERN_DEFAULT;
	public static final String DEVICE_PLUGGED_TO_CHARGER_VIBRATE_KEY = "device-plugged-to-charger-vibrate";
	public static String DEVICE_PLUGGED_TO_CHARGER_VIBRATE_DEFAULT;
	public static final String DEVICE_PLUGGED_TO_CHARGER_VIBRATION_PATTERN_KEY = "device-plugged-to-charger-vibration-pattern";
	public static String DEVICE_PLUGGED_TO_CHARGER_VIBRATION_PATTERN_DEFAULT;
	public static final String DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATE_KEY = "device-unplugged-from-charger-vibrate";
	public static String DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATE_DEFAULT;
	public static final String DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATION_PATTERN_KEY = "device-unplugged-from-charger-vibration-pattern";
	public static String DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATION_PATTERN_DEFAULT;

	/**
	 * Arrays filled by initializeConstants with the profile values and labels for the current API
	 * level. They are null until initialize runs.
	 */
	public static String SYSTEM_PROFILES[], SYSTEM_PROFILES_DESCRIPTIONS[];
	/**
	 * Joins and splits the stored profile lists. The migration to API 23 profiles relies on this
	 * being a single comma.
	 */
	public static final String SYSTEM_PROFILES_SEPARATOR = ",";
	/**
	 * Stored profile values. "none" is used below API 23, while "only-alarms" and "silent-all"
	 * replace it from API 23 on.
	 */
	public static final String SYSTEM_PROFILE_NONE = "none";
	public static final String SYSTEM_PROFILE_NORMAL = "normal";
	public static final String SYSTEM_PROFILE_PRIORITARY = "prioritary";
	public static final String SYSTEM_PROFILE_SILENT_ALL_EXCEPT_ALARMS = "only-alarms";
	public static final String SYSTEM_PROFILE_SILENT_ALL = "silent-all";

	/**
	 * Groups the per-event settings by concern. Each inner class reads and writes through the
	 * top-level helpers, and each event subclass differs mainly in which key and default it uses.
	 */
	public static class Notifications {
		public static class Icon {
			public static List<String> getAvailableValues() {
				// Values are returned in the same order as the descriptions from
				// getAvailableValuesDescriptions, so both lists can feed one choice list.
				return Arrays.asList(SHOW_ICON_AT_STATUS_BAR_ALWAYS, SHOW_ICON_AT_STATUS_BAR_NEVER, SHOW_ICON_AT_STATUS_BAR_ONLY_WHILE_DEVICE_CHARGING);
			}
			
			public static List<String> getAvailableValuesDescriptions(Context context) {
				return Arrays.asList(context.getString(R.string.show_icon_at_status_bar_always), context.getString(R.string.show_icon_at_status_bar_never), context.getString(R.string.show_icon_at_status_bar_only_if_charging));
			}
			
			/**
			 * Any value other than "always" or "never", including null, is described as "only
			 * while charging".
			 */
			public static String getValueDescription(Context context, String value) {
				if (SHOW_ICON_AT_STATUS_BAR_ALWAYS.equals(value))
					return context.getString(R.string.show_icon_at_status_bar_always);
				else if (SHOW_ICON_AT_STATUS_BAR_NEVER.equals(value))
					return context.getString(R.string.show_icon_at_status_bar_never);
				else
					return context.getString(R.string.show_icon_at_status_bar_only_if_charging);
			}

			public static class Styles {
				public static List<String> getAvailableValues() {
					// Text style comes first, then vertical icon, matching the order of the
					// descriptions below.
					return Arrays.asList(BATTERY_ICON_STYLE_TEXT, BATTERY_ICON_STYLE_VERTICAL_ICON);
				}
				
				public static List<String> getAvailableValuesDescriptions(Context context) {
					return Arrays.asList(context.getString(R.string.battery_icon_style_text), context.getString(R.string.battery_icon_style_vertical_icon));
				}
				
				public static String getValueDescription(Context context, String value) {
					// Anything other than the text style, including null, is described as the
					// vertical icon.
					if (BATTERY_ICON_STYLE_TEXT.equals(value))
						return context.getString(R.string.battery_icon_style_text);
					else
						return context.getString(R.string.battery_icon_style_vertical_icon);
				}
			}
		}

		// =====================================================================================================================================================
		// REPEATS PART
		// =====================================================================================================================================================

		public static class Repeats {
			public static class BatteryCharged {
				public static void setFirstNotificationDelay(Context context, int delay) {
					putInteger(context, BATTERY_CHARGED_NOTIFICATION_DELAY_FIRST_NOTIFICATION_KEY, delay);
				}
				
				public static int getFirstNotificationDelay(Context context) {
					return getInteger(context, BATTERY_CHARGED_NOTIFICATION_DELAY_FIRST_NOTIFICATION_KEY, BATTERY_CHARGED_NOTIFICATION_DELAY_FIRST_NOTIFICATION_DEFAULT);
				}
				
				/**
				 * Converts the delay from minutes to milliseconds. For example, delay 5 with
				 * lastTime T gives T + 5*60*1000 = T + 300000. A delay of zero or less returns
				 * lastTime unchanged, so the first notification is not delayed.
				 */
				public static long getFirstNotificationTime(Context context, long lastTime) {
					int delay = getFirstNotificationDelay(context);
					return (delay <= 0) ? lastTime : lastTime + (delay * 60 * 1000L);
				}
				
				public static void setRepeatsInterval(Context context, int interval) {
					putInteger(context, BATTERY_CHARGED_NOTIFICATION_REPEAT_INTERVAL_KEY, interval);
				}
				
				public static int getRepeatsInterval(Context context) {
					return getInteger(context, BATTERY_CHARGED_NOTIFICATION_REPEAT_INTERVAL_KEY, BATTERY_CHARGED_NOTIFICATION_REPEAT_INTERVAL_DEFAULT);
				}
				
				/**
				 * Adds the interval in minutes. For example, interval 10 gives lastTime + 600000
				 * ms. interval*60 is computed as an int before it is widened by the long 1000L.
				 */
				public static long getNextNotificationTime(Context context, long lastTime) {
					int interval = getRepeatsInterval(context);
					return lastTime + interval * 60 * 1000L;
				}

				/**
				 * Packs two settings into one int: the magnitude is the repeat count and a
				 * negative sign means repeat until unplugged. With count 0 the stored value is 0
				 * either way, so the "until unplugged" flag is lost.
				 */
				public static void setRepeatsCount(Context context, boolean repeatUntilUnplug, int count) {
					putInteger(context, BATTERY_CHARGED_NOTIFICATION_REPEATS_KEY, repeatUntilUnplug ? (-count) : count);
				}
				
				/**
				 * Decodes the sign bit from setRepeatsCount: any stored negative value means
				 * repeat until unplugged.
				 */
				public static boolean isRepeatingUntilUnplugged(Context context) {
					int count = getInteger(context, BATTERY_CHARGED_NOTIFICATION_REPEATS_KEY, BATTERY_CHARGED_NOTIFICATION_REPEATS_DEFAULT);
					return (count < 0);
				}
				
				/**
				 * Decodes the magnitude: stored -3 and 3 both give a count of 3.
				 */
				public static int getRepeatsCount(Context context) {
					return Math.abs(getInteger(context, BATTERY_CHARGED_NOTIFICATION_REPEATS_KEY, BATTERY_CHARGED_NOTIFICATION_REPEATS_DEFAULT));
				}
			}
			
			/**
			 * Same minutes-to-milliseconds arithmetic and sign packing as BatteryCharged, but with
			 * its own keys and no first-notification delay.
			 */
			public static class BatteryDischarged {
				public static void setRepeatsInterval(Context context, int interval) {
					putInteger(context, BATTERY_DISCHARGED_NOTIFICATION_REPEAT_INTERVAL_KEY, interval);
				}
				
				public static int getRepeatsInterval(Context context) {
					return getInteger(context, BATTERY_DISCHARGED_NOTIFICATION_REPEAT_INTERVAL_KEY, BATTERY_DISCHARGED_NOTIFICATION_REPEAT_INTERVAL_DEFAULT);
				}
				
				public static long getNextNotificationTime(Context context, long lastTime) {
					int interval = getRepeatsInterval(context);
					return lastTime + interval * 60 * 1000L;
				}

				/**
				 * A negative stored count means repeat until plugged in. A zero count cannot carry
				 * that flag.
				 */
				public static void setRepeatsCount(Context context, boolean repeatUntilPlugged, int count) {
					putInteger(context, BATTERY_DISCHARGED_NOTIFICATION_REPEATS_KEY, repeatUntilPlugged ? (-count) : count);
				}
				
				public static boolean isRepeatingUntilPlugged(Context context) {
					int count = getInteger(context, BATTERY_DISCHARGED_NOTIFICATION_REPEATS_KEY, BATTERY_DISCHARGED_NOTIFICATION_REPEATS_DEFAULT);
					return (count < 0);
				}
				
				public static int getRepeatsCount(Context context) {
					return Math.abs(getInteger(context, BATTERY_DISCHARGED_NOTIFICATION_REPEATS_KEY, BATTERY_DISCHARGED_NOTIFICATION_REPEATS_DEFAULT));
				}
			}
		}
		// =====================================================================================================================================================
		// VOLUME PART
		// =====================================================================================================================================================
		
		public static class Volume {
			/**
			 * Maximum volume of the stream returned by getStreamType. The 4.0 upgrade uses it as
			 * the target scale.
			 */
			public static int getMaxVolume(Context context) {
				return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(getStreamType(context));
			}
			
			/**
			 * The lower bound of volume values is fixed at 0 and does not depend on the context.
			 */
			public static int getMinVolume(Context context) {
				return 0;
			}
			
			public static int getStreamType(Context context) {
				return AudioManager.STREAM_NOTIFICATION;
			}
			
			/**
			 * The four event classes share one encoding: the stored int's magnitude is the volume
			 * and a negative sign means "use system volume".
			 */
			public static class BatteryCharged {
				public static boolean isUsingSystemVolume(Context context) {
					// A stored -5 reports true here while getVolume reports 5. The resource
					// default follows the same encoding.
					return (getInteger(context, BATTERY_CHARGED_NOTIFICATION_VOLUME_KEY, BATTERY_CHARGED_NOTIFICATION_VOLUME_DEFAULT) < 0);
				}
				
				public static int getVolume(Context context) {
					return Math.abs(getInteger(context, BATTERY_CHARGED_NOTIFICATION_VOLUME_KEY, BATTERY_CHARGED_NOTIFICATION_VOLUME_DEFAULT));
				}
				
				/**
				 * When useIt is true the volume is stored negated. Volume 0 stores 0, which later
				 * reads as not using the system volume.
				 */
				public static void setVolume(Context context, boolean useIt, int volume) {
					putInteger(context, BATTERY_CHARGED_NOTIFICATION_VOLUME_KEY, useIt ? (-volume) : volume);
				}
			}
			
			public static class BatteryDischarged {
				public static boolean isUsingSystemVolume(Context context) {
					return (getInteger(context, BATTERY_DISCHARGED_NOTIFICATION_VOLUME_KEY, BATTERY_DISCHARGED_NOTIFICATION_VOLUME_DEFAULT) < 0);
				}
				
				public static int getVolume(Context context) {
					return Math.abs(getInteger(context, BATTERY_DISCHARGED_NOTIFICATION_VOLUME_KEY, BATTERY_DISCHARGED_NOTIFICATION_VOLUME_DEFAULT));
				}
				
				public static void setVolume(Context context, boolean useIt, int volume) {
					putInteger(context, BATTERY_DISCHARGED_NOTIFICATION_VOLUME_KEY, useIt ? (-volume) : volume);
				}
			}
			
			public static class DevicePlugged {
				public static boolean isUsingSystemVolume(Context context) {
					return (getInteger(context, DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_VOLUME_KEY, DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_VOLUME_DEFAULT) < 0);
				}
				
				public static int getVolume(Context context) {
					return Math.abs(getInteger(context, DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_VOLUME_KEY, DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_VOLUME_DEFAULT));
				}
				
				public static void setVolume(Context context, boolean useIt, int volume) {
					putInteger(context, DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_VOLUME_KEY, useIt ? (-volume) : volume);
				}
			}
			
			public static class DeviceUnplugged {
				public static boolean isUsingSystemVolume(Context context) {
					return (getInteger(context, DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_VOLUME_KEY, DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_VOLUME_DEFAULT) < 0);
				}
				
				public static int getVolume(Context context) {
					return Math.abs(getInteger(context, DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_VOLUME_KEY, DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_VOLUME_DEFAULT));
				}
				
				public static void setVolume(Context context, boolean useIt, int volume) {
					putInteger(context, DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_VOLUME_KEY, useIt ? (-volume) : volume);
				}
			}
		}
		
		// =====================================================================================================================================================
		// MONITORIZED CHARGERS PART
		// =====================================================================================================================================================

		public static class Chargers {
			/**
			 * Debug logging only. It converts the selected charger names into BatteryManager plug
			 * constants so the log line shows the same numbers as the charger argument. An empty
			 * list is logged as "None".
			 */
			private static void logAcceptedChargers(List<String> chargers, int currentCharger) {
				List<String> acceptedChargers = new ArrayList<String>();
				for (String charger : chargers) {
					if (MONITORIZED_CHARGER_AC.equals(charger))
						acceptedChargers.add(Integer.toString(BatteryManager.BATTERY_PLUGGED_AC));
					if (MONITORIZED_CHARGER_WIRELESS.equals(charger))
						acceptedChargers.add(Integer.toString(BatteryManager.BATTERY_PLUGGED_WIRELESS));
					if (MONITORIZED_CHARGER_USB.equals(charger))
						acceptedChargers.add(Integer.toString(BatteryManager.BATTERY_PLUGGED_USB));
				}
				LogUtilities.show(ApplicationPreferences.class, String.format("Current charger is %d and accepted chargers are: %s", currentCharger, acceptedChargers.isEmpty() ? "None" : StringUtilities.join(acceptedChargers, ", ", " and ")));
			}
			
			/**
			 * Maps a charger value to its label. Unknown values are returned unchanged, and null
			 * stays null.
			 */
			private static String getDescription(Context context, String value) {
				if (MONITORIZED_CHARGER_AC.equals(value))
					value = context.getString(R.string.monitorized_charger_ac);
				else if (MONITORIZED_CHARGER_WIRELESS.equals(value))
					value = context.getString(R.string.monitorized_charger_wireless);
				else if (MONITORIZED_CHARGER_USB.equals(value))
					value = context.getString(R.string.monitorized_charger_usb);
				return value;
			}

			public static List<String> getAvailableValues() {
				return Arrays.asList(MONITORIZED_CHARGER_AC, MONITORIZED_CHARGER_WIRELESS, MONITORIZED_CHARGER_USB);
			}
			
			public static List<String> getAvailableValuesDescriptions(Context context) {
				// getAvailableValues returns a new fixed-size list, so replacing its elements in
				// place does not affect later calls.
				List<String> values = getAvailableValues();
				for (int i = 0, length = values.size(); i < length; ++i)
					values.set(i, getDescription(context, values.get(i)));
				return values;
			}
			
			public static class BatteryCharged {
				public static List<String> getSelectedValues(Context context) {
					// The stored or default string is split on the resource separator. The result
					// is fixed-size, so callers can replace elements but cannot add or remove
					// them.
					return Arrays.asList(getString(context, MONITORIZED_CHARGERS_KEY, MONITORIZED_CHARGERS_DEFAULT).split(MONITORIZED_CHARGERS_SEPARATOR));
				}
				
				public static String getSelectedValuesDescriptions(Context context) {
					List<String> values = getSelectedValues(context);
					for (int i = 0, length = values.size(); i < length; ++i) {
						String value = getDescription(context, values.get(i));
						// Only this event lowercases the labels, so they can sit inside a
						// sentence. The plugged and unplugged variants keep the labels' original
						// case.
						values.set(i, (value == null) ? null : value.toLowerCase());
					}
					// Joins with the middle separator between items and the "and" separator before
					// the last one.
					return StringUtilities.join(values, context.getString(R.string.strings_middle_separator), context.getString(R.string.strings_and_separator));
				}
				
				public static void setSelectedValues(Context context, List<String> values) {
					// A null or empty list deletes the key, so the next read falls back to the
					// resource default instead of an empty selection.
					if ((values == null) || values.isEmpty())
						removeKey(context, MONITORIZED_CHARGERS_KEY);
					else
						putString(context, MONITORIZED_CHARGERS_KEY, StringUtilities.join(values, MONITORIZED_CHARGERS_SEPARATOR));
				}

				/**
				 * Returns true when the BatteryManager plug code matches one of the selected
				 * chargers. Codes that match none of the three selected values, including 0 when
				 * unplugged, return false. Every call also logs the selection.
				 */
				public static boolean isAcceptedCharger(Context context, int charger) {
					List<String> values = getSelectedValues(context);
					logAcceptedChargers(values, charger);
					for (String value : values) {
						if (MONITORIZED_CHARGER_AC.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_AC))
							return true;
						if (MONITORIZED_CHARGER_WIRELESS.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_WIRELESS))
							return true;
						if (MONITORIZED_CHARGER_USB.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_USB))
							return true;
					}
					return false;
				}
			}

			/**
			 * Same shape as BatteryCharged, but it reads and writes the plugged-event charger key
			 * and its own default.
			 */
			public static class DevicePlugged {
				public static List<String> getSelectedValues(Context context) {
					return Arrays.asList(getString(context, DEVICE_PLUGGED_TO_CHARGER_MONITORIZED_CHARGERS_KEY, DEVICE_PLUGGED_TO_CHARGER_MONITORIZED_CHARGERS_DEFAULT).split(MONITORIZED_CHARGERS_SEPARATOR));
				}
				
				/**
				 * Unlike BatteryCharged, the labels keep their original case here.
				 */
				public static String getSelectedValuesDescriptions(Context context) {
					List<String> values = getSelectedValues(context);
					for (int i = 0, length = values.size(); i < length; ++i)
						values.set(i, getDescription(context, values.get(i)));
					return StringUtilities.join(values, context.getString(R.string.strings_middle_separator), context.getString(R.string.strings_and_separator));
				}
				
				public static void setSelectedValues(Context context, List<String> values) {
					if ((values == null) || values.isEmpty())
						removeKey(context, DEVICE_PLUGGED_TO_CHARGER_MONITORIZED_CHARGERS_KEY);
					else
						putString(context, DEVICE_PLUGGED_TO_CHARGER_MONITORIZED_CHARGERS_KEY, StringUtilities.join(values, MONITORIZED_CHARGERS_SEPARATOR));
				}

				/**
				 * Checks the plug code against the plugged-event selection. AC, wireless and USB
				 * are each accepted only when selected.
				 */
				public static boolean isAcceptedCharger(Context context, int charger) {
					List<String> values = getSelectedValues(context);
					logAcceptedChargers(values, charger);
					for (String value : values) {
						if (MONITORIZED_CHARGER_AC.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_AC))
							return true;
						if (MONITORIZED_CHARGER_WIRELESS.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_WIRELESS))
							return true;
						if (MONITORIZED_CHARGER_USB.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_USB))
							return true;
					}
					return false;
				}
			}

			/**
			 * Mirror of DevicePlugged for the unplugged event, with its own key and default.
			 */
			public static class DeviceUnplugged {
				public static List<String> getSelectedValues(Context context) {
					return Arrays.asList(getString(context, DEVICE_UNPLUGGED_FROM_CHARGER_MONITORIZED_CHARGERS_KEY, DEVICE_UNPLUGGED_FROM_CHARGER_MONITORIZED_CHARGERS_DEFAULT).split(MONITORIZED_CHARGERS_SEPARATOR));
				}
				
				public static String getSelectedValuesDescriptions(Context context) {
					List<String> values = getSelectedValues(context);
					for (int i = 0, length = values.size(); i < length; ++i)
						values.set(i, getDescription(context, values.get(i)));
					return StringUtilities.join(values, context.getString(R.string.strings_middle_separator), context.getString(R.string.strings_and_separator));
				}
				
				public static void setSelectedValues(Context context, List<String> values) {
					if ((values == null) || values.isEmpty())
						removeKey(context, DEVICE_UNPLUGGED_FROM_CHARGER_MONITORIZED_CHARGERS_KEY);
					else
						putString(context, DEVICE_UNPLUGGED_FROM_CHARGER_MONITORIZED_CHARGERS_KEY, StringUtilities.join(values, MONITORIZED_CHARGERS_SEPARATOR));
				}

				/**
				 * Checks the plug code against the unplugged-event selection, using the same AC,
				 * wireless and USB matching as the other two events.
				 */
				public static boolean isAcceptedCharger(Context context, int charger) {
					List<String> values = getSelectedValues(context);
					logAcceptedChargers(values, charger);
					for (String value : values) {
						if (MONITORIZED_CHARGER_AC.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_AC))
							return true;
						if (MONITORIZED_CHARGER_WIRELESS.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_WIRELESS))
							return true;
						if (MONITORIZED_CHARGER_USB.equals(value) && (charger == BatteryManager.BATTERY_PLUGGED_USB))
							return true;
					}
					return false;
				}
			}
		}
		
		// =====================================================================================================================================================
		// VIBRATION PART
		// =====================================================================================================================================================

		public static class Vibration {
			private static final long VIBRATION_PATTERN[] = new long[] { 225, 100, 225 };

			/**
			 * Maps a vibrate-mode value to its label. Any other value, including a custom string,
			 * is returned unchanged.
			 */
			private static String getDescription(Context context, String value) {
				if (NO_VIBRATE.equals(value))
					return context.getString(R.string.no_vibrate);
				else if (VIBRATE_ALLWAYS.equals(value))
					return context.getString(R.string.vibrate_allways);
				else if (VIBRATE_DEPENDING_OF_SYSTEM_SETTINGS.equals(value))
					return context.getString(R.string.vibrate_depending_of_system_settings);
				else
					return value;
			}

			public static List<String> getAvailableValues() {
				return Arrays.asList(NO_VIBRATE, VIBRATE_ALLWAYS, VIBRATE_DEPENDING_OF_SYSTEM_SETTINGS);
			}
			
			/**
			 * Replaces the three mode values with their labels in the same order, so index i
			 * labels index i of getAvailableValues.
			 */
			public static List<String> getAvailableValuesDescriptions(Context context) {
				List<String> values = getAvailableValues();
				for (int i = 0, length = values.size(); i < length; ++i)
					values.set(i, getDescription(context, values.get(i)));
				return values;
			}
			
			/**
			 * Plays a one-shot vibration from a pattern given as numeric strings. A null, empty or
			 * non-numeric pattern does nothing. Parse errors and vibrator errors are caught and
			 * logged instead of being thrown.
			 */
			public static void vibrate(Context context, String pattern[]) {
				if ((pattern != null) && (pattern.length > 0) && isValidVibrationPattern(pattern)) {
					try {
						// One extra slot is allocated so a leading 0 can be prepended. In a
						// Vibrator waveform the first entry is the wait before the first pulse, so
						// the pattern starts at once. For example, "300,200,300" becomes
						// [0,300,200,300].
						long values[] = new long[pattern.length + 1];
						values[0] = 0;
						int position = 1;
						for (String value : pattern)
							values[position++] = Long.parseLong(value);
						Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						if (vibrator != null) {
							LogUtilities.show(ApplicationPreferences.class, String.format("Starting vibrator with pattern: %s", StringUtilities.join(pattern, ", ", ", ")));
							// API 26 and above use VibrationEffect.createWaveform, and older
							// releases use the array overload. In both, -1 means the waveform
							// plays once without repeating.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								vibrator.vibrate(VibrationEffect.createWaveform(values, -1));
							else
								vibrator.vibrate(values, -1);
						}
					} catch (Exception e) {
						LogUtilities.show(ApplicationPreferences.class, e);
					}
				}
			}
			
			/**
			 * A null array counts as valid, and every element must pass StringUtilities.isLong.
			 * vibrate performs its own null and empty checks before relying on this.
			 */
			public static boolean isValidVibrationPattern(String pattern[]) {
				if (pattern != null) {
					for (String value : pattern) {
						if (! StringUtilities.isLong(value)) return false;
					}
				}
				return true;
			}
			
			public static boolean hasVibrator(Context context) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// A null Vibrator service and a device without vibration hardware both give false.
				return (vibrator != null) && vibrator.hasVibrator();
			}
			
			/**
			 * The four event classes each store a vibrate mode and a pattern under their own keys,
			 * and each vibrate call plays the stored pattern through Vibration.vibrate.
			 */
			public static class BatteryCharged {
				public static String getSelectedValue(Context context) {
					return getString(context, BATTERY_CHARGED_VIBRATE_KEY, BATTERY_CHARGED_VIBRATE_DEFAULT);
				}
				
				public static String getSelectedValueDescription(Context context) {
					return getDescription(context, getSelectedValue(context));
				}
				
				public static void setSelectedValue(Context context, String value) {
					putString(context, BATTERY_CHARGED_VIBRATE_KEY, value);
				}
				
				/**
				 * "Always" gives true and "never" gives false. Any other value, including the
				 * system-dependent mode, vibrates unless the ringer mode is silent, so both normal
				 * and vibrate ringer modes vibrate.
				 */
				public static boolean shouldVibrate(Context context) {
					String value = getSelectedValue(context);
					if (VIBRATE_ALLWAYS.equals(value))
						return true;
					else if (NO_VIBRATE.equals(value))
						return false;
					else {
						AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						return (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT);
					}
				}
				
				public static String getVibrationPattern(Context context) {
					return getString(context, BATTERY_CHARGED_VIBRATION_PATTERN_KEY, BATTERY_CHARGED_VIBRATION_PATTERN_DEFAULT);
				}
				
				public static void setVibrationPattern(Context context, String pattern) {
					putString(context, BATTERY_CHARGED_VIBRATION_PATTERN_KEY, pattern);
				}
				
				public static void vibrate(Context context) {
					String pattern = getVibrationPattern(context);
					// The stored pattern is split on a literal comma into the string array that
					// Vibration.vibrate checks and parses.
					if (pattern != null) Vibration.vibrate(context, pattern.split(","));
				}
			}
			
			public static class BatteryDischarged {
				public static String getSelectedValue(Context context) {
					return getString(context, BATTERY_DISCHARGED_VIBRATE_KEY, BATTERY_DISCHARGED_VIBRATE_DEFAULT);
				}
				
				public static String getSelectedValueDescription(Context context) {
					return getDescription(context, getSelectedValue(context));
				}
				
				public static void setSelectedValue(Context context, String value) {
					putString(context, BATTERY_DISCHARGED_VIBRATE_KEY, value);
				}
				
				/**
				 * Same "always" and "never" handling as the other events, but the system-dependent
				 * case follows a different rule here (see below).
				 */
				public static boolean shouldVibrate(Context context) {
					String value = getSelectedValue(context);
					if (VIBRATE_ALLWAYS.equals(value))
						return true;
					else if (NO_VIBRATE.equals(value))
						return false;
					else {
						// For the discharged event, the system-dependent mode follows the
						// vibrate-when-ringing system setting instead of the ringer mode. A
						// missing setting reads as 1, which means vibrate.
						int option = Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
						return option == 1;
					}
				}
				
				public static String getVibrationPattern(Context context) {
					return getString(context, BATTERY_DISCHARGED_VIBRATION_PATTERN_KEY, BATTERY_DISCHARGED_VIBRATION_PATTERN_DEFAULT);
				}
				
				public static void setVibrationPattern(Context context, String pattern) {
					putString(context, BATTERY_DISCHARGED_VIBRATION_PATTERN_KEY, pattern);
				}
				
				public static void vibrate(Context context) {
					String pattern = getVibrationPattern(context);
					if (pattern != null) Vibration.vibrate(context, pattern.split(","));
				}
			}
			
			public static class DevicePlugged {
				public static String getSelectedValue(Context context) {
					return getString(context, DEVICE_PLUGGED_TO_CHARGER_VIBRATE_KEY, DEVICE_PLUGGED_TO_CHARGER_VIBRATE_DEFAULT);
				}
				
				public static String getSelectedValueDescription(Context context) {
					return getDescription(context, getSelectedValue(context));
				}
				
				public static void setSelectedValue(Context context, String value) {
					putString(context, DEVICE_PLUGGED_TO_CHARGER_VIBRATE_KEY, value);
				}
				
				/**
				 * Plugged event: the system-dependent mode vibrates unless the ringer mode is
				 * silent.
				 */
				public static boolean shouldVibrate(Context context) {
					String value = getSelectedValue(context);
					if (VIBRATE_ALLWAYS.equals(value))
						return true;
					else if (NO_VIBRATE.equals(value))
						return false;
					else {
						AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						return (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT);
					}
				}
				
				public static String getVibrationPattern(Context context) {
					return getString(context, DEVICE_PLUGGED_TO_CHARGER_VIBRATION_PATTERN_KEY, DEVICE_PLUGGED_TO_CHARGER_VIBRATION_PATTERN_DEFAULT);
				}
				
				public static void setVibrationPattern(Context context, String pattern) {
					putString(context, DEVICE_PLUGGED_TO_CHARGER_VIBRATION_PATTERN_KEY, pattern);
				}
				
				public static void vibrate(Context context) {
					String pattern = getVibrationPattern(context);
					if (pattern != null) Vibration.vibrate(context, pattern.split(","));
				}
			}
			
			public static class DeviceUnplugged {
				public static String getSelectedValue(Context context) {
					return getString(context, DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATE_KEY, DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATE_DEFAULT);
				}
				
				public static String getSelectedValueDescription(Context context) {
					return getDescription(context, getSelectedValue(context));
				}
				
				public static void setSelectedValue(Context context, String value) {
					putString(context, DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATE_KEY, value);
				}
				
				/**
				 * Unplugged event: same ringer-mode rule as the charged and plugged events.
				 */
				public static boolean shouldVibrate(Context context) {
					String value = getSelectedValue(context);
					if (VIBRATE_ALLWAYS.equals(value))
						return true;
					else if (NO_VIBRATE.equals(value))
						return false;
					else {
						AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						return (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT);
					}
				}
				
				public static String getVibrationPattern(Context context) {
					return getString(context, DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATION_PATTERN_KEY, DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATION_PATTERN_DEFAULT);
				}
				
				public static void setVibrationPattern(Context context, String pattern) {
					putString(context, DEVICE_UNPLUGGED_FROM_CHARGER_VIBRATION_PATTERN_KEY, pattern);
				}
				
				public static void vibrate(Context context) {
					String pattern = getVibrationPattern(context);
					if (pattern != null) Vibration.vibrate(context, pattern.split(","));
				}
			}
		}
	
		// =====================================================================================================================================================
		// SYSTEM PROFILES PART
		// =====================================================================================================================================================

		public static class SystemProfiles {
			public static String[] getAvailableValues() {
				// Returns the shared static array itself, not a copy, so writing into it changes
				// the list for every caller. It is null until initialize runs.
				return SYSTEM_PROFILES;
			}
			
			public static String[] getAvailableValuesDescriptions(Context context) {
				// Returns the shared description array, parallel to getAvailableValues. The
				// context argument is not used.
				return SYSTEM_PROFILES_DESCRIPTIONS;
			}
			
			/**
			 * Looks up the label at the same index as the matching value in the parallel arrays.
			 * An unknown value or null gives null.
			 */
			private static String getAvailableValueDescription(String value) {
				for (int i = 0, l = SYSTEM_PROFILES.length; i < l; ++i) {
					if (SYSTEM_PROFILES[i].equals(value))
						return SYSTEM_PROFILES_DESCRIPTIONS[i];
				}
				return null;
			}
			
			/**
			 * Builds the summary text for a profile selection. An empty or null selection gives
			 * the "off" text. A selection whose count equals the number of available profiles
			 * gives the "all" text. Otherwise the matching labels are joined with the "or"
			 * separator. The incoming array is modified in place, which is harmless because every
			 * caller passes a new array from split.
			 */
			private static String getSelectedValuesDescription(Context context, boolean usingSystemVolume, String[] values) {
				if ((values == null) || (values.length == 0))
					return context.getString(R.string.play_sounds_according_to_the_system_profile_off);
				else {
					int count = values.length;
					// When the system volume is in use, the first "none" entry is removed from the
					// count and nulled before the count is compared.
					if (usingSystemVolume) {
						for (int i = 0, l = values.length; i < l; ++i) {
							if (SYSTEM_PROFILE_NONE.equals(values[i])) {
								values[i] = null;
								--count;
								break;
							}
						}
					}
					// Example on API 23+ with four profiles available: "normal,prioritary" gives
					// count 2, so the labels are joined into the "on" text. All four give the
					// "all" text, with the warning variant when the system volume is used.
					if (count == 0)
						return context.getString(R.string.play_sounds_according_to_the_system_profile_off);
					else if (count == getAvailableValues().length)
						return context.getString(usingSystemVolume ? R.string.play_sounds_according_to_the_system_profile_on_all_with_warning : R.string.play_sounds_according_to_the_system_profile_on_all);
					else {
						// Each remaining value is replaced by its label. An entry nulled above or
						// an unknown value becomes null before the join.
						for (int i = 0, l = values.length; i < l; ++i)
							values[i] = getAvailableValueDescription(values[i]);
						return context.getString(usingSystemVolume ? R.string.play_sounds_according_to_the_system_profile_on_with_warning : R.string.play_sounds_according_to_the_system_profile_on, StringUtilities.join(values,
								context.getString(R.string.strings_middle_separator), context.getString(R.string.strings_or_separator)));
					}
				}
			}
			
			/**
			 * Exact string match of one profile against the selection. A null profile or a null
			 * selection always gives false.
			 */
			private static boolean isAccepted(Context context, String[] values, String accepted) {
				if ((accepted != null) && (values != null)) {
					for (String value : values) {
						if (accepted.equals(value)) return true;
					}
				}
				return false;
			}

			/**
			 * Maps the current interruption filter from VolumeUtilities to a stored profile value,
			 * so the result can be checked with each event's isAccepted.
			 */
			public static String getActive(Context context) {
				int filter = VolumeUtilities.getInterruptionFilter(context);
				switch(filter) {
					case NotificationManager.INTERRUPTION_FILTER_ALL:
						return SYSTEM_PROFILE_NORMAL;
					case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
						return SYSTEM_PROFILE_PRIORITARY;
					case NotificationManager.INTERRUPTION_FILTER_NONE:
						// With no interruptions allowed, the result is "none" below API 23 and
						// "silent-all" from API 23 on, matching the profiles listed for that
						// level.
						return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? SYSTEM_PROFILE_NONE : SYSTEM_PROFILE_SILENT_ALL;
					default:
						// The alarms-only filter maps to "only-alarms" only from API 23 on. Any
						// other filter value returns null, and isAccepted rejects null.
						return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (filter == NotificationManager.INTERRUPTION_FILTER_ALARMS)) ? SYSTEM_PROFILE_SILENT_ALL_EXCEPT_ALARMS : null;
				}
			}
			
			public static class BatteryCharged {
				/**
				 * The four event classes store the selected profiles as a comma-joined string
				 * under their own key, with a resource default chosen by API level.
				 */
				public static String[] getSelectedValues(Context context) {
					String values = getString(context, ENABLE_BATTERY_CHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, ENABLE_BATTERY_CHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT);
					// A null or empty stored string becomes a null array. The description then
					// reads "off" and isAccepted returns false for every profile.
					return ((values == null) || values.isEmpty()) ? null : values.split(SYSTEM_PROFILES_SEPARATOR);
				}
				
				public static String getSelectedValuesDescription(Context context) {
					return SystemProfiles.getSelectedValuesDescription(context, Volume.BatteryCharged.isUsingSystemVolume(context), getSelectedValues(context));
				}
				
				public static void setSelectedValues(Context context, List<String> values) {
					// A null list is written as a null string, which SharedPreferences treats as
					// removing the key, so the next read uses the default again.
					putString(context, ENABLE_BATTERY_CHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, (values != null) ? StringUtilities.join(values, SYSTEM_PROFILES_SEPARATOR) : null);
				}
				
				public static boolean isAccepted(Context context, String value) {
					return SystemProfiles.isAccepted(context, getSelectedValues(context), value);
				}
			}
			
			public static class BatteryDischarged {
				/**
				 * Same storage and parsing as BatteryCharged, under the discharged key.
				 */
				public static String[] getSelectedValues(Context context) {
					String values = getString(context, ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT);
					return ((values == null) || values.isEmpty()) ? null : values.split(SYSTEM_PROFILES_SEPARATOR);
				}
				
				public static String getSelectedValuesDescription(Context context) {
					// The discharged event's own volume setting decides whether "none" is dropped
					// from the summary.
					return SystemProfiles.getSelectedValuesDescription(context, Volume.BatteryDischarged.isUsingSystemVolume(context), getSelectedValues(context));
				}
				
				public static void setSelectedValues(Context context, List<String> values) {
					putString(context, ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, (values != null) ? StringUtilities.join(values, SYSTEM_PROFILES_SEPARATOR) : null);
				}
				
				public static boolean isAccepted(Context context, String value) {
					return SystemProfiles.isAccepted(context, getSelectedValues(context), value);
				}				
			}
			
			public static class DevicePlugged {
				/**
				 * Plugged-event profile list. A null or empty value again becomes a null array.
				 */
				public static String[] getSelectedValues(Context context) {
					String values = getString(context, ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT);
					return ((values == null) || values.isEmpty()) ? null : values.split(SYSTEM_PROFILES_SEPARATOR);
				}
				
				public static String getSelectedValuesDescription(Context context) {
					// The summary depends on the plugged event's own system-volume flag.
					return SystemProfiles.getSelectedValuesDescription(context, Volume.DevicePlugged.isUsingSystemVolume(context), getSelectedValues(context));
				}
				
				public static void setSelectedValues(Context context, List<String> values) {
					putString(context, ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, (values != null) ? StringUtilities.join(values, SYSTEM_PROFILES_SEPARATOR) : null);
				}
				
				public static boolean isAccepted(Context context, String value) {
					return SystemProfiles.isAccepted(context, getSelectedValues(context), value);
				}			}
			
			public static class DeviceUnplugged {
				/**
				 * Unplugged-event profile list, parsed the same way as the other three.
				 */
				public static String[] getSelectedValues(Context context) {
					String values = getString(context, ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_DEFAULT);
					return ((values == null) || values.isEmpty()) ? null : values.split(SYSTEM_PROFILES_SEPARATOR);
				}
				
				public static String getSelectedValuesDescription(Context context) {
					// The summary depends on the unplugged event's own system-volume flag.
					return SystemProfiles.getSelectedValuesDescription(context, Volume.DeviceUnplugged.isUsingSystemVolume(context), getSelectedValues(context));
				}
				
				public static void setSelectedValues(Context context, List<String> values) {
					putString(context, ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_ACCORDING_TO_THE_SYSTEM_PROFILE_KEY, (values != null) ? StringUtilities.join(values, SYSTEM_PROFILES_SEPARATOR) : null);
				}
				
				public static boolean isAccepted(Context context, String value) {
					return SystemProfiles.isAccepted(context, getSelectedValues(context), value);
				}			}
		}
	}
		
	// =====================================================================================================================================================
	// SHOW ANIMATIONS PART
	// =====================================================================================================================================================
	
	public static final String SHOW_ANIMATIONS_KEY = "show-animations";
	/**
	 * Unlike most defaults in this class, this is a compile-time constant and is not read from a
	 * resource.
	 */
	public static final boolean SHOW_ANIMATIONS_DEFAULT = true;
	
	// =====================================================================================================================================================
	// SHOW BATTERY REMAINING TIME AT NOTIFICATION PART
	// =====================================================================================================================================================
	
	public static final String SHOW_BATTERY_REMAINING_TIME_AT_NOTIFICATION_KEY = "show-battery-remaining-time-estimation-at-notification";
	/**
	 * Resource-backed default, set by initializeConstants.
	 */
	public static boolean SHOW_BATTERY_REMAINING_TIME_AT_NOTIFICATION_DEFAULT;
	
	// =====================================================================================================================================================
	// SHOW STATISTICS AT NOTIFICATION PART
	// =====================================================================================================================================================
	
	public static final String SHOW_STATISTICS_AT_NOTIFICATION_KEY = "show-battery-statistics-at-notification";
	public static boolean SHOW_STATISTICS_AT_NOTIFICATION_DEFAULT;

	// =====================================================================================================================================================
	// SHOW DEVICE STATISTICS PART
	// =====================================================================================================================================================
	
	public static final String SHOW_DEVICE_PLUG_AND_UNPLUG_TIME_KEY = "show-device-plug-unplug-time";
	/**
	 * Both plug/unplug-time and boot-time display defaults come from resources via
	 * initializeConstants.
	 */
	public static boolean SHOW_DEVICE_PLUG_AND_UNPLUG_TIME_DEFAULT;
	public static final String SHOW_DEVICE_BOOT_TIME_KEY = "show-device-boot-time";
	public static boolean SHOW_DEVICE_BOOT_TIME_DEFAULT;

	// =====================================================================================================================================================
	// STOP BATTERY CHARGED NOTIFICATIONS IF BATTERY PERCENT DESCENDS PART
	// =====================================================================================================================================================

	public static final String STOP_BATTERY_CHARGED_NOTIFICATIONS_IF_BATTERY_PERCENT_DESCENDS_KEY = "stop-battery-charged-notifications-if-battery-percent-descends";
	public static boolean STOP_BATTERY_CHARGED_NOTIFICATIONS_IF_BATTERY_PERCENT_DESCENDS_DEFAULT;

	// =====================================================================================================================================================
	// PRO VERSION PART
	// =====================================================================================================================================================

	public static final String PRO_VERSION_KEY = "pro-key";
	/**
	 * Key kept alongside the pro key. Only the key name is defined here.
	 */
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	/**
	 * 3*60*60*1000 = 10,800,000, which fits in an int before it is widened to long.
	 */
	public static final long LICENSE_GRACE_TIME = 3 * 60 * 60 * 1000; // Three hours in ms
    /**
     * Key name for the stored time of the last license check. It is read and written through the
     * long helpers above.
     */
    public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	
	// =====================================================================================================================================================
	// GENERAL APPLICATION INFORMATION
	// =====================================================================================================================================================

	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Developer";
}
