/*
 * Reads the device's interruption and ringer state and scales volumes between audio streams. On
 * API 21 and later, the global zen_mode setting is translated to a NotificationManager
 * interruption filter through a lookup table built on first use; older releases fall back to
 * AudioManager ringer modes instead. isSilenced, isInNormalMode and canPlayNotifications all build
 * on getInterruptionFilter, so they all share that table.
 */
package com.briravex.utilities;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseIntArray;

public class VolumeUtilities {
	private static final String ZEN_MODE = "zen_mode";

	/**
	 * Holds the zen_mode-to-filter table; it starts empty, and getZenModesTranslationsModel fills
	 * it on its first call.
	 */
	private static SparseIntArray iZenModesTranslationModel = new SparseIntArray();
	
	private static boolean isRunningOxygenOs(Context context) {
		String oxygenVersion = BuildPropUtilities.getProperty(context, "ro.oxygen.version");
		return oxygenVersion != null && !oxygenVersion.isEmpty();
	}
	
	// Maps the system zen_mode setting to interruption filter values
	private static SparseIntArray getZenModesTranslationsModel(Context context) {
		// The table is built only while it is still empty, so the OxygenOS check runs once and
		// later calls return the cached mapping.
		if (iZenModesTranslationModel.size() == 0) {
			iZenModesTranslationModel = new SparseIntArray();
			if (isRunningOxygenOs(context)) {
				LogUtilities.show(VolumeUtilities.class, "Device is running OxygenOS");
				// On OxygenOS the zen_mode values run in reverse order, so 3 maps to normal mode.
				iZenModesTranslationModel.append(3, NotificationManager.INTERRUPTION_FILTER_ALL);
				iZenModesTranslationModel.append(2, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
				iZenModesTranslationModel.append(1, NotificationManager.INTERRUPTION_FILTER_NONE);
				// Only apply at Android Marshmallow
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) iZenModesTranslationModel.append(4, NotificationManager.INTERRUPTION_FILTER_ALARMS);
			} else {
				LogUtilities.show(VolumeUtilities.class, "Initializing ZenModes to the default values");
				iZenModesTranslationModel.append(0, NotificationManager.INTERRUPTION_FILTER_ALL);
				iZenModesTranslationModel.append(1, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
				iZenModesTranslationModel.append(2, NotificationManager.INTERRUPTION_FILTER_NONE);
				// Only apply at Android Marshmallow
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) iZenModesTranslationModel.append(3, NotificationManager.INTERRUPTION_FILTER_ALARMS);
			}
		}
		return iZenModesTranslationModel;
	}
	
	public static boolean canSupportProfiles() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	public static int getInterruptionFilter(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Integer.MAX_VALUE is the default for a missing setting, so it marks "no zen_mode
			// value" and skips the lookup.
			int zenMode = Settings.Global.getInt(context.getContentResolver(), ZEN_MODE, Integer.MAX_VALUE);
			if (zenMode != Integer.MAX_VALUE) {
				SparseIntArray modelList = getZenModesTranslationsModel(context);
				// indexOfKey is tested first because SparseIntArray.get returns 0 for an absent
				// key; a zen_mode value the table lacks falls through to INTERRUPTION_FILTER_ALL.
				if (modelList.indexOfKey(zenMode) >= 0) return modelList.get(zenMode);
			}
			return NotificationManager.INTERRUPTION_FILTER_ALL;
		}
		// Below API 21 there is no interruption filter, so it is unknown.
		return NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
	}
	
	public static boolean isSilenced(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audiomanager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return true;
			// Before Lollipop, vibrate mode counts as silenced as well as silent mode.
			return (audiomanager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
		} else {
			// Any filter other than ALL counts as silenced, including priority-only and
			// alarms-only modes.
			return (getInterruptionFilter(context) != NotificationManager.INTERRUPTION_FILTER_ALL);			
		}
	}
	
	public static int getStreamVolume(Context context, int stream) {
		AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audiomanager.getStreamVolume(stream);
	}
	
	public static boolean isInNormalMode(Context context) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || getInterruptionFilter(context) == NotificationManager.INTERRUPTION_FILTER_ALL);
	}
	
	public static boolean canPlayNotifications(Context context) {
		// On API 21 and later only the interruption filter decides. On older releases only silent
		// ringer mode blocks notifications, so vibrate mode still allows them, unlike isSilenced.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getInterruptionFilter(context) != NotificationManager.INTERRUPTION_FILTER_ALL) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return true;
		AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return (audiomanager.getRingerMode() != AudioManager.RINGER_MODE_SILENT);
	}
	
	public static int toOtherStreamVolume(Context context, int srcStream, int value, int dstStream) {
		int volumeValue = value;
		AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A negative value means "use the source stream's current volume" instead of a given
		// level.
		if (volumeValue < 0) volumeValue = audiomanager.getStreamVolume(srcStream);
		if (srcStream != dstStream) {
			int sourceMaxVolume = audiomanager.getStreamMaxVolume(srcStream), destinationMaxVolume = audiomanager.getStreamMaxVolume(dstStream);
			// Rescales proportionally with integer division, which truncates. For example, value 4
			// on a source with a maximum of 7 and a destination with a maximum of 15 gives 60 / 7
			// = 8. A source maximum of 0 leaves the value unscaled, so it never divides by zero.
			if (sourceMaxVolume != destinationMaxVolume && sourceMaxVolume != 0) volumeValue = (volumeValue * destinationMaxVolume) / sourceMaxVolume;
		}
		return volumeValue;
	}
}
