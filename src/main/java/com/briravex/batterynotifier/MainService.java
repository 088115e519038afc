/*
 * Runs a background Android service that watches battery broadcasts, keeps an ongoing status bar
 * notification with the charge level and a remaining-time estimate, and plays sound, vibration and
 * wearable alerts when the battery is charged, low, plugged or unplugged. Each battery update
 * enters through onBatteryChanged. It compares the reading with the stored plug, full and level
 * values, fires the plug or unplug alert on a cable transition, feeds the estimator, and redraws
 * the notification while the screen is on. On a relevant change it calls onBatteryReallyChanged,
 * which asks processBatteryChangedEvent for the next alert time and schedules a single alarm whose
 * firing loops back into the same method. A dismiss flag, read by both the alert path and the
 * notification builder, silences alerts until the cable state changes, and static helpers start,
 * stop and query the running service through intents and broadcasts.
 */
package com.briravex.batterynotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.MathUtilities;
import com.briravex.utilities.MaxCapacityList;
import com.briravex.utilities.ServiceNotification;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.TimeUtilities;
import com.briravex.utilities.VolumeUtilities;

import java.util.Calendar;
import java.util.List;

public class MainService extends Service implements BatteryIntentQueries.OnBatteryChangedListener, EnhancedAlarmsReceiver.EnhancedAlarmObserver, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The action strings are prefixed with the class name. The receiver registered in
	 * MainServiceBroadcastReceiver.enable listens for the dismiss and request actions. The notify
	 * action is only sent outward, carrying the boolean EXTRA_DISMISSABLE.
	 */
	public static final String ACTION_DISMISS_CURRENT_ALERT = MainService.class.getName() + ".DISMISS_CURRENT_ALERT";
	public static final String ACTION_REQUEST_IF_CURRENT_ALERT_IS_DISMISSABLE = MainService.class.getName() + ".REQUEST_IF_CURRENT_ALERT_IS_DISMISSABLE";
	public static final String ACTION_NOTIFY_IF_CURRENT_ALERT_IS_DISMISSABLE = MainService.class.getName() + ".NOTIFY_IF_CURRENT_ALERT_IS_DISMISSABLE";
	public static final String EXTRA_DISMISSABLE = "dismissable";
	/**
	 * Used both as the alarm action scheduled through EnhancedAlarmsReceiver and as an action the
	 * broadcast receiver accepts. Either path ends in onBatteryReallyChanged, which cancels and
	 * reschedules this same alarm.
	 */
	private static final String ACTION_ON_ALARM = MainService.class.getName() + ".ON_ALARM";

	/**
	 * Serves as the id of the ongoing notification and as the request code of its content
	 * PendingIntent in build.
	 */
	private static final int NOTIFICATION_ID = 101;
	/**
	 * Base request code for the action PendingIntents added in build.
	 */
	private static final int PENDING_INTENT_FIRST_ID = 1001;

	/**
	 * Indexed directly by charge percent, so entry n is the icon for n percent; the list runs from
	 * 0 to 100 and has 101 entries. getSmallIconAsText clamps the level into that range before
	 * indexing and picks this array while charging.
	 */
	private static final int[] BATTERY_NUMBERS_CHARGING = { R.drawable.ic_stat_battery_text_charging_0, R.drawable.ic_stat_battery_text_charging_1, R.drawable.ic_stat_battery_text_charging_2, R.drawable.ic_stat_battery_text_charging_3, R.drawable.ic_stat_battery_text_charging_4, R.drawable.ic_stat_battery_text_charging_5, R.drawable.ic_stat_battery_text_charging_6, R.drawable.ic_stat_battery_text_charging_7, R.drawable.ic_stat_battery_text_charging_8, R.drawable.ic_stat_battery_text_charging_9, R.drawable.ic_stat_battery_text_charging_10, R.drawable.ic_stat_battery_text_charging_11, R.drawable.ic_stat_battery_text_charging_12, R.drawable.ic_stat_battery_text_charging_13, R.drawable.ic_stat_battery_text_charging_14, R.drawable.ic_stat_battery_text_charging_15, R.drawable.ic_stat_battery_text_charging_16, R.drawable.ic_stat_battery_text_charging_17, R.drawable.ic_stat_battery_text_charging_18, R.drawable.ic_stat_battery_text_charging_19, R.drawable.ic_stat_battery_text_charging_20, R.drawable.ic_stat_battery_text_charging_21, R.drawable.ic_stat_battery_text_charging_22, R.drawable.ic_stat_battery_text_charging_23, R.drawable.ic_stat_battery_text_charging_24, R.drawable.ic_stat_battery_text_charging_25, R.drawable.ic_stat_battery_text_charging_26, R.drawable.ic_stat_battery_text_charging_27, R.drawable.ic_stat_battery_text_charging_28, R.drawable.ic_stat_battery_text_charging_29, R.drawable.ic_stat_battery_text_charging_30, R.drawable.ic_stat_battery_text_charging_31, R.drawable.ic_stat_battery_text_charging_32, R.drawable.ic_stat_battery_text_charging_33, R.drawable.ic_stat_battery_text_charging_34, R.drawable.ic_stat_battery_text_charging_35, R.drawable.ic_stat_battery_text_charging_36, R.drawable.ic_stat_battery_text_charging_37, R.drawable.ic_stat_battery_text_charging_38, R.drawable.ic_stat_battery_text_charging_39, R.drawable.ic_stat_battery_text_charging_40, R.drawable.ic_stat_battery_text_charging_41, R.drawable.ic_stat_battery_text_charging_42, R.drawable.ic_stat_battery_text_charging_43, R.drawable.ic_stat_battery_text_charging_44, R.drawable.ic_stat_battery_text_charging_45, R.drawable.ic_stat_battery_text_charging_46, R.drawable.ic_stat_battery_text_charging_47, R.drawable.ic_stat_battery_text_charging_48, R.drawable.ic_stat_battery_text_charging_49, R.drawable.ic_stat_battery_text_charging_50, R.drawable.ic_stat_battery_text_charging_51, R.drawable.ic_stat_battery_text_charging_52, R.drawable.ic_stat_battery_text_charging_53, R.drawable.ic_stat_battery_text_charging_54, R.drawable.ic_stat_battery_text_charging_55, R.drawable.ic_stat_battery_text_charging_56, R.drawable.ic_stat_battery_text_charging_57, R.drawable.ic_stat_battery_text_charging_58, R.drawable.ic_stat_battery_text_charging_59, R.drawable.ic_stat_battery_text_charging_60, R.drawable.ic_stat_battery_text_charging_61, R.drawable.ic_stat_battery_text_charging_62, R.drawable.ic_stat_battery_text_charging_63, R.drawable.ic_stat_battery_text_charging_64, R.drawable.ic_stat_battery_text_charging_65, R.drawable.ic_stat_battery_text_charging_66, R.drawable.ic_stat_battery_text_charging_67, R.drawable.ic_stat_battery_text_charging_68, R.drawable.ic_stat_battery_text_charging_69, R.drawable.ic_stat_battery_text_charging_70, R.drawable.ic_stat_battery_text_charging_71, R.drawable.ic_stat_battery_text_charging_72, R.drawable.ic_stat_battery_text_charging_73, R.drawable.ic_stat_battery_text_charging_74, R.drawable.ic_stat_battery_text_charging_75, R.drawable.ic_stat_battery_text_charging_76, R.drawable.ic_stat_battery_text_charging_77, R.drawable.ic_stat_battery_text_charging_78, R.drawable.ic_stat_battery_text_charging_79, R.drawable.ic_stat_battery_text_charging_80, R.drawable.ic_stat_battery_text_charging_81, R.drawable.ic_stat_battery_text_charging_82, R.drawable.ic_stat_battery_text_charging_83, R.drawable.ic_stat_battery_text_charging_84, R.drawable.ic_stat_battery_text_charging_85, R.drawable.ic_stat_battery_text_charging_86, R.drawable.ic_stat_battery_text_charging_87, R.drawable.ic_stat_battery_text_charging_88, R.drawable.ic_stat_battery_text_charging_89, R.drawable.ic_stat_battery_text_charging_90, R.drawable.ic_stat_battery_text_charging_91, R.drawable.ic_stat_battery_text_charging_92, R.drawable.ic_stat_battery_text_charging_93, R.drawable.ic_stat_battery_text_charging_94, R.drawable.ic_stat_battery_text_charging_95, R.drawable.ic_stat_battery_text_charging_96, R.drawable.ic_stat_battery_text_charging_97, R.drawable.ic_stat_battery_text_charging_98, R.drawable.ic_stat_battery_text_charging_99, R.drawable.ic_stat_battery_text_charging_100 };
	/**
	 * Same percent-indexed layout as the charging array, used when the device is not charging.
	 */
	private static final int[] BATTERY_NUMBERS = { R.drawable.ic_stat_battery_text_0, R.drawable.ic_stat_battery_text_1, R.drawable.ic_stat_battery_text_2, R.drawable.ic_stat_battery_text_3, R.drawable.ic_stat_battery_text_4, R.drawable.ic_stat_battery_text_5, R.drawable.ic_stat_battery_text_6, R.drawable.ic_stat_battery_text_7, R.drawable.ic_stat_battery_text_8, R.drawable.ic_stat_battery_text_9, R.drawable.ic_stat_battery_text_10, R.drawable.ic_stat_battery_text_11, R.drawable.ic_stat_battery_text_12, R.drawable.ic_stat_battery_text_13, R.drawable.ic_stat_battery_text_14, R.drawable.ic_stat_battery_text_15, R.drawable.ic_stat_battery_text_16, R.drawable.ic_stat_battery_text_17, R.drawable.ic_stat_battery_text_18, R.drawable.ic_stat_battery_text_19, R.drawable.ic_stat_battery_text_20, R.drawable.ic_stat_battery_text_21, R.drawable.ic_stat_battery_text_22, R.drawable.ic_stat_battery_text_23, R.drawable.ic_stat_battery_text_24, R.drawable.ic_stat_battery_text_25, R.drawable.ic_stat_battery_text_26, R.drawable.ic_stat_battery_text_27, R.drawable.ic_stat_battery_text_28, R.drawable.ic_stat_battery_text_29, R.drawable.ic_stat_battery_text_30, R.drawable.ic_stat_battery_text_31, R.drawable.ic_stat_battery_text_32, R.drawable.ic_stat_battery_text_33, R.drawable.ic_stat_battery_text_34, R.drawable.ic_stat_battery_text_35, R.drawable.ic_stat_battery_text_36, R.drawable.ic_stat_battery_text_37, R.drawable.ic_stat_battery_text_38, R.drawable.ic_stat_battery_text_39, R.drawable.ic_stat_battery_text_40, R.drawable.ic_stat_battery_text_41, R.drawable.ic_stat_battery_text_42, R.drawable.ic_stat_battery_text_43, R.drawable.ic_stat_battery_text_44, R.drawable.ic_stat_battery_text_45, R.drawable.ic_stat_battery_text_46, R.drawable.ic_stat_battery_text_47, R.drawable.ic_stat_battery_text_48, R.drawable.ic_stat_battery_text_49, R.drawable.ic_stat_battery_text_50, R.drawable.ic_stat_battery_text_51, R.drawable.ic_stat_battery_text_52, R.drawable.ic_stat_battery_text_53, R.drawable.ic_stat_battery_text_54, R.drawable.ic_stat_battery_text_55, R.drawable.ic_stat_battery_text_56, R.drawable.ic_stat_battery_text_57, R.drawable.ic_stat_battery_text_58, R.drawable.ic_stat_battery_text_59, R.drawable.ic_stat_battery_text_60, R.drawable.ic_stat_battery_text_61, R.drawable.ic_stat_battery_text_62, R.drawable.ic_stat_battery_text_63, R.drawable.ic_stat_battery_text_64, R.drawable.ic_stat_battery_text_65, R.drawable.ic_stat_battery_text_66, R.drawable.ic_stat_battery_text_67, R.drawable.ic_stat_battery_text_68, R.drawable.ic_stat_battery_text_69, R.drawable.ic_stat_battery_text_70, R.drawable.ic_stat_battery_text_71, R.drawable.ic_stat_battery_text_72, R.drawable.ic_stat_battery_text_73, R.drawable.ic_stat_battery_text_74, R.drawable.ic_stat_battery_text_75, R.drawable.ic_stat_battery_text_76, R.drawable.ic_stat_battery_text_77, R.drawable.ic_stat_battery_text_78, R.drawable.ic_stat_battery_text_79, R.drawable.ic_stat_battery_text_80, R.drawable.ic_stat_battery_text_81, R.drawable.ic_stat_battery_text_82, R.drawable.ic_stat_battery_text_83, R.drawable.ic_stat_battery_text_84, R.drawable.ic_stat_battery_text_85, R.drawable.ic_stat_battery_text_86, R.drawable.ic_stat_battery_text_87, R.drawable.ic_stat_battery_text_88, R.drawable.ic_stat_battery_text_89, R.drawable.ic_stat_battery_text_90, R.drawable.ic_stat_battery_text_91, R.drawable.ic_stat_battery_text_92, R.drawable.ic_stat_battery_text_93, R.drawable.ic_stat_battery_text_94, R.drawable.ic_stat_battery_text_95, R.drawable.ic_stat_battery_text_96, R.drawable.ic_stat_battery_text_97, R.drawable.ic_stat_battery_text_98, R.drawable.ic_stat_battery_text_99, R.drawable.ic_stat_battery_text_100 };
	/**
	 * Eleven icons in steps of ten percent. getSmallIconAsVerticalIcon maps a 0 to 100 level onto
	 * these indexes.
	 */
	private static final int[] BATTERY_ICONS_VERTICAL = { R.drawable.ic_stat_battery_vertical_0, R.drawable.ic_stat_battery_vertical_10, R.drawable.ic_stat_battery_vertical_20, R.drawable.ic_stat_battery_vertical_30, R.drawable.ic_stat_battery_vertical_40, R.drawable.ic_stat_battery_vertical_50, R.drawable.ic_stat_battery_vertical_60, R.drawable.ic_stat_battery_vertical_70, R.drawable.ic_stat_battery_vertical_80, R.drawable.ic_stat_battery_vertical_90, R.drawable.ic_stat_battery_vertical_100 };

	/**
	 * Replaced on every onCreate and given the new instance as owner; it carries the delayed
	 * status bar refresh messages.
	 */
	private static MainServiceHandler iHandler = null;

	@Override
	public IBinder onBind(Intent intent) {
	    // The service is only started, never bound, so it returns null and offers no binder.
	    return null;
	};

	/**
	 * Holds the dismiss state of the current alert. While dismissed, onBatteryReallyChanged plays
	 * nothing and schedules no alarm, and build leaves out the dismiss action. The flag is cleared
	 * only by reset, which onBatteryChanged calls on each plug or unplug transition.
	 */
	private class DismissCurrentAlert {
		private boolean iDismissed = false;
		
		public DismissCurrentAlert() {
		}

		/**
		 * Clears the flag and at once broadcasts the new dismissable answer, so any listening
		 * screen sees the change without asking.
		 */
		public void reset() {
			iDismissed = false;
			getIfCanBeDone(true);
		}

		/**
		 * An alert counts as dismissable only when the battery state is valid, it is not already
		 * dismissed, and the alert for the current cable state is enabled. For example, when
		 * plugged with charged alerts on but the charger type not accepted, the result is false.
		 * When notify is true, the answer is also broadcast with
		 * ACTION_NOTIFY_IF_CURRENT_ALERT_IS_DISMISSABLE.
		 */
		public boolean getIfCanBeDone(boolean notify) {
			boolean dismissable = false;
			if (iBatteryIntentQueries.isValidState() && (! isDone())) {
				if (iBatteryIntentQueries.isPlugged()) dismissable = (iBatteryCharged.isMonitorized() && iBatteryCharged.isChargerMonitorized());
				else dismissable = iBatteryDischarged.isMonitorized();
			}
			if (notify) {
				sendBroadcast(new Intent(ACTION_NOTIFY_IF_CURRENT_ALERT_IS_DISMISSABLE).putExtra(EXTRA_DISMISSABLE, dismissable));
			}
			return dismissable;
		}

		public boolean isDone() {
			return iDismissed;
		}
		
		/**
		 * Re-checks the conditions, so a stale dismiss request does nothing when no alert applies.
		 */
		public void execute() {
			if (getIfCanBeDone(false)) {
				LogUtilities.show(this, "Current alert has been dismissed");
				// The flag is set before the notification update so that build, which consults
				// getIfCanBeDone, drops the dismiss action from the rebuilt notification.
				iDismissed = true;
				iBatteryIntentQueries.StatusBarNotification.update();
				// The toast text depends on the cable state: plugged means the dismissal lasts
				// until unplugging, and unplugged means it lasts until plugging.
				Toast.makeText(
						getBaseContext(),
						(iBatteryIntentQueries.isPlugged() ? R.string.notifications_dismissed_until_cable_unplugged : R.string.notifications_dismissed_until_cable_plugged),
						Toast.LENGTH_LONG).show();
				// Because the flag is now set, this broadcast reports false and tells listeners
				// the alert can no longer be dismissed.
				getIfCanBeDone(true);
			}
		}
	}

	/**
	 * Tracks timing and repeat count of the battery-charged alert while the cable stays plugged.
	 * processBatteryChangedEvent resets it whenever the device is unplugged, so every charging
	 * session starts with fresh counters and a fresh peak level.
	 */
	private class BatteryCharged {
	    /**
	     * Time from TimeUtilities.getEllapsedTime at which the charged conditions were first met.
	     * Zero means not yet met; it anchors the first-alert delay in play.
	     */
	    private long iFirstConditionsActivationTime;
	    private int iNotificationRepeats;
	    /**
	     * Time of the last played alert, or 0 before any alert. play uses the 0 case to fire the
	     * first alert without waiting for the repeat interval.
	     */
	    private long iLastNotificationTime;
	    /**
	     * Sticky flags. iFullyCharged stays true once any reading reports full charge.
	     * iChargeLevel keeps the highest level seen, and -1 lets the first real reading win the
	     * max.
	     */
	    private boolean iFullyCharged;
	    private int iChargeLevel;

	    public BatteryCharged() {
	    	iFirstConditionsActivationTime = 0;
	        iNotificationRepeats = 0;
	        iLastNotificationTime = 0;
	        iFullyCharged = false;
	        iChargeLevel = -1;
	    }

	    /**
	     * Clears counters, timing and tracked levels; called for every update received while
	     * unplugged.
	     */
	    public void reset() {
	        iNotificationRepeats = 0;
	        iLastNotificationTime = 0;
	        iFirstConditionsActivationTime = 0;
	        resetChargeLevels();
	    }
	    
	    /**
	     * Kept separate from reset because isBatteryLevelHigherThanRequired may clear only the
	     * levels, without touching repeat counters.
	     */
	    private void resetChargeLevels() {
	        iFullyCharged = false;
	        iChargeLevel = -1;
	    }

	    public boolean isMonitorized() {
	        return ApplicationPreferences.getBoolean(getBaseContext(), "enable-battery-charged-notifications", ApplicationPreferences.ENABLE_BATTERY_CHARGED_NOTIFICATIONS_DEFAULT);
	    }

	    public boolean isChargerMonitorized() {
	        return ApplicationPreferences.Notifications.Chargers.BatteryCharged.isAcceptedCharger(getBaseContext(), iBatteryIntentQueries.getChargerType());
	    }

	    /**
	     * Decides whether the charged threshold is met. Without the stop-if-descends setting, the
	     * peak level and full flag stick. Say the threshold is 90 and the level goes 95 then 88:
	     * the stored peak stays 95 and the check still passes. With the setting on, the levels are
	     * cleared first, so only the current 88 counts and the check fails. Either the percent
	     * threshold or the full-charge flag is used, as chosen by the percent setting.
	     */
	    public boolean isBatteryLevelHigherThanRequired() {
	        if (ApplicationPreferences.getBoolean(getBaseContext(), "stop-battery-charged-notifications-if-battery-percent-descends", ApplicationPreferences.STOP_BATTERY_CHARGED_NOTIFICATIONS_IF_BATTERY_PERCENT_DESCENDS_DEFAULT)) {
	        	resetChargeLevels();
	        }
	        iFullyCharged |= iBatteryIntentQueries.isFullCharged();
	        iChargeLevel = Math.max(iChargeLevel, iBatteryIntentQueries.getChargeLevel());
	        if (ApplicationPreferences.getBoolean(getBaseContext(), "enable-percent-instead-of-full-charge-stat", ApplicationPreferences.ENABLE_PERCENT_INSTEAD_OF_FULL_CHARGE_STAT_DEFAULT)) {
	        	return (iChargeLevel >= ApplicationPreferences.getInteger(getBaseContext(), "battery-charged-percent", ApplicationPreferences.BATTERY_CHARGED_PERCENT_DEFAULT));
	        } else {
	            return iFullyCharged;
	        }
	    }

	    /**
	     * When repeating until unplugged, this never reports the limit. Otherwise, with a count of
	     * 3, it turns true after the third play and processBatteryChangedEvent stops calling play.
	     */
	    public boolean isMaximumNumberOfRepeatsReached() {
	        return (ApplicationPreferences.Notifications.Repeats.BatteryCharged.isRepeatingUntilUnplugged(getBaseContext()) ? false :
	            iNotificationRepeats >= ApplicationPreferences.Notifications.Repeats.BatteryCharged.getRepeatsCount(getBaseContext()));
	    }

	    /**
	     * Missing preference key gives the default notification sound. A stored null or empty
	     * string gives null, which plays no sound. Any other value is parsed as a Uri.
	     */
	    private Uri getSound() {
	    	if (! ApplicationPreferences.hasKey(getBaseContext(), "battery-charged-sound")) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    	String sound = ApplicationPreferences.getString(getBaseContext(), "battery-charged-sound", null);
	    	return (((sound == null) || sound.isEmpty()) ? null : Uri.parse(sound));
	    }

	    /**
	     * Returns the absolute time, on the getEllapsedTime scale, at which the alert should next
	     * be checked; the caller converts it to a delay. If the alert is not due yet, it returns
	     * that due time without changing any counter. Otherwise it records the play, vibrates,
	     * plays the sound, shows the wearable notification and returns the next repeat time.
	     */
	    public long play() {
	    	if (iLastNotificationTime == Long.MAX_VALUE) return 0;
	        long currentTime = TimeUtilities.getEllapsedTime();
	        // The first call after the conditions are met anchors the first-alert delay; later
	        // calls keep this anchor until reset.
	        if (iFirstConditionsActivationTime == 0) iFirstConditionsActivationTime = currentTime;
	        long playTime = ApplicationPreferences.Notifications.Repeats.BatteryCharged.getFirstNotificationTime(getBaseContext(), iFirstConditionsActivationTime);
	        // Not due yet: the returned time lets the scheduled alarm wake the service exactly
	        // when the first alert becomes due.
	        if (playTime > currentTime) return playTime;
	        playTime = ApplicationPreferences.Notifications.Repeats.BatteryCharged.getNextNotificationTime(getBaseContext(), iLastNotificationTime);
	        // After the first-alert delay, repeats are spaced by the interval after the previous
	        // alert. Before any alert that previous time is 0, and the alert plays at once.
	        if ((iLastNotificationTime != 0) && (playTime > currentTime)) return playTime;
	        // Recorded before playing so the next repeat time returned at the end counts from this
	        // alert.
	        iLastNotificationTime = currentTime;
	        iNotificationRepeats++;
	        // Vibration is decided independently of the sound, so it also happens when the sound
	        // preference is empty.
	        if (ApplicationPreferences.Notifications.Vibration.BatteryCharged.shouldVibrate(getBaseContext())) ApplicationPreferences.Notifications.Vibration.BatteryCharged.vibrate(getBaseContext());
	        Uri alarm = getSound();
	        // A null sound skips all audio, but the wearable notification below is still shown.
	        if (alarm != null) {
	        	boolean play;
	        	int streamType, playbackStreamType, volume;
	        	
	        	// Starts from the configured stream with volume -1, the value left in place when
	        	// the system volume is kept.
	        	streamType = ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext());
        		volume = -1;
	        	// From Lollipop on, the active system profile decides whether sound plays at all.
	        	// When a custom volume is set, the stream switches to music if the interruption
	        	// filter is NONE and to alarm otherwise.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        		if (ApplicationPreferences.Notifications.SystemProfiles.BatteryCharged.isAccepted(getBaseContext(), ApplicationPreferences.Notifications.SystemProfiles.getActive(getBaseContext()))) {
		            	play = true;
		        		if (!ApplicationPreferences.Notifications.Volume.BatteryCharged.isUsingSystemVolume(getBaseContext())) {
		            		streamType = ((VolumeUtilities.getInterruptionFilter(getBaseContext()) == NotificationManager.INTERRUPTION_FILTER_NONE) ?
		            				AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM);
		            		volume = ApplicationPreferences.Notifications.Volume.BatteryCharged.getVolume(getBaseContext());
		        		}
	        		} else {
	            		play = false;
	        		}
	        	} else {
	        		// Before Lollipop: with the system volume the sound always plays. With a
	        		// custom volume it plays only if the phone is not silenced or the
	        		// even-if-silenced setting allows it.
	        		if (ApplicationPreferences.Notifications.Volume.BatteryCharged.isUsingSystemVolume(getBaseContext())) {
	        			play = true;
	        		} else if ((! VolumeUtilities.isSilenced(getBaseContext())) || ApplicationPreferences.getBoolean(getBaseContext(),
	        				"enable-battery-charged-notifications-even-if-silenced",
	        				ApplicationPreferences.ENABLE_BATTERY_CHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_DEFAULT)) {
	        			volume = ApplicationPreferences.Notifications.Volume.BatteryCharged.getVolume(getBaseContext());
	        			play = true;
	        		} else {
	        			play = false;
	        		}
	        	}
	    		LogUtilities.show(this, String.format("Sound %s be played due to settings", (play ? "can" : "can't")));
	    		if (play) {
	    			// Playback uses the chosen stream before Jelly Bean MR2, when the stream was
	    			// changed above, or when the wearable silencing setting is on; otherwise it is
	    			// forced to the alarm stream.
	    			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) || (streamType != ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext())) ||
	    					ApplicationPreferences.getBoolean(getBaseContext(), "silence-sounds-if-wearable-connected-key",
	    							ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT)) playbackStreamType = streamType;
	    			else playbackStreamType = AudioManager.STREAM_ALARM;
	    			// The volume is converted from the configured stream to the playback stream,
	    			// because the two streams can have different volume scales.
	    			MediaPlayerService.play(
	    					getBaseContext(), alarm, playbackStreamType, VolumeUtilities.toOtherStreamVolume(getBaseContext(),
				        		    	ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext()), volume, playbackStreamType));
	    		}
	        };
	        // The wearable notification is sent on every play, using the same level and status
	        // text as the phone notification.
	        WearableNotificationSender.showNotification(
	        	getBaseContext(),
	        	iBatteryIntentQueries.StatusBarNotification.getText(R.string.battery_wearable_notificaton_title, R.string.app_name),
	        	iBatteryIntentQueries.StatusBarNotification.getSubText(R.string.battery_wearable_notificaton_subtitle, R.string.battery_wearable_notificaton_subtitle_unknown));
	        // The next repeat time after this play; onBatteryReallyChanged schedules the alarm for
	        // it.
	        return ApplicationPreferences.Notifications.Repeats.BatteryCharged.getNextNotificationTime(getBaseContext(), iLastNotificationTime);
	    }
	}

	/**
	 * Tracks timing and repeat count of the low-battery alert while unplugged.
	 * processBatteryChangedEvent resets it whenever the device is plugged.
	 */
	private class BatteryDischarged {
	    private long iFirstConditionsActivationTime;
	    private int iNotificationRepeats;
	    private long iLastNotificationTime;

	    public BatteryDischarged() {
	    	iFirstConditionsActivationTime = 0;
	        iNotificationRepeats = 0;
	        iLastNotificationTime = 0;
	    }

	    public void reset() {
	        iNotificationRepeats = 0;
	        iLastNotificationTime = 0;
	        iFirstConditionsActivationTime = 0;
	    }

	    public boolean isMonitorized() {
	        return ApplicationPreferences.getBoolean(getBaseContext(), "enable-battery-discharged-notifications", ApplicationPreferences.ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_DEFAULT);
	    }

	    /**
	     * Inclusive comparison: with a threshold of 15, a level of 15 already counts as
	     * discharged.
	     */
	    public boolean isBatteryLevelLowerThanRequired() {
	        return (iBatteryIntentQueries.getChargeLevel() <= ApplicationPreferences.getInteger(getBaseContext(), "battery-discharged-percent", ApplicationPreferences.BATTERY_DISCHARGED_PERCENT_DEFAULT));
	    }

	    /**
	     * Repeating until plugged never reports the limit; otherwise the limit is reached once the
	     * plays reach the configured count.
	     */
	    public boolean isMaximumNumberOfRepeatsReached() {
	        return (ApplicationPreferences.Notifications.Repeats.BatteryDischarged.isRepeatingUntilPlugged(getBaseContext()) ? false :
	            iNotificationRepeats >= ApplicationPreferences.Notifications.Repeats.BatteryDischarged.getRepeatsCount(getBaseContext()));
	    }

	    /**
	     * Same three cases as the charged sound: a missing key gives the default notification
	     * sound, an empty value gives silence, and any other value is used as a Uri.
	     */
	    private Uri getSound() {
	    	if (! ApplicationPreferences.hasKey(getBaseContext(), "battery-discharged-sound")) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    	String sound = ApplicationPreferences.getString(getBaseContext(), "battery-discharged-sound", null);
	    	return (((sound == null) || sound.isEmpty()) ? null : Uri.parse(sound));
	    }

	    /**
	     * Returns the absolute time of the next check, like the charged play, but gated only by
	     * the repeat interval.
	     */
	    public long play() {
	    	long currentTime = TimeUtilities.getEllapsedTime();
	        if (iFirstConditionsActivationTime == 0) iFirstConditionsActivationTime = currentTime;
	        // Unlike the charged alert, there is no first-alert delay. Only the interval after the
	        // previous alert gates playback; before any (0) the alert plays at once.
	        long playTime = ApplicationPreferences.Notifications.Repeats.BatteryDischarged.getNextNotificationTime(getBaseContext(), iLastNotificationTime);
	        if ((iLastNotificationTime != 0) && (playTime > currentTime)) return playTime;
	        // Stored before playing so the returned next time is measured from this alert.
	        iLastNotificationTime = currentTime;
	        iNotificationRepeats++;
	        if (ApplicationPreferences.Notifications.Vibration.BatteryDischarged.shouldVibrate(getBaseContext())) ApplicationPreferences.Notifications.Vibration.BatteryDischarged.vibrate(getBaseContext());
	        Uri alarm = getSound();
	        // Audio selection follows the same rules as the charged alert, using the discharged
	        // volume, profile and even-if-silenced settings.
	        if (alarm != null) {
	        	boolean play;
	        	int streamType, playbackStreamType, volume;
	        	
	        	streamType = ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext());
        		volume = -1;
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        		if (ApplicationPreferences.Notifications.SystemProfiles.BatteryDischarged.isAccepted(getBaseContext(), ApplicationPreferences.Notifications.SystemProfiles.getActive(getBaseContext()))) {
		            	play = true;
		        		if (!ApplicationPreferences.Notifications.Volume.BatteryDischarged.isUsingSystemVolume(getBaseContext())) {
		            		streamType = ((VolumeUtilities.getInterruptionFilter(getBaseContext()) == NotificationManager.INTERRUPTION_FILTER_NONE) ?
		            				AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM);
		            		volume = ApplicationPreferences.Notifications.Volume.BatteryDischarged.getVolume(getBaseContext());
		        		}
	        		} else {
	            		play = false;
	        		}
	        	} else {
	        		if (ApplicationPreferences.Notifications.Volume.BatteryDischarged.isUsingSystemVolume(getBaseContext())) {
	        			play = true;
	        		} else if ((! VolumeUtilities.isSilenced(getBaseContext())) || ApplicationPreferences.getBoolean(getBaseContext(),
	        				"enable-battery-discharged-notifications-even-if-silenced",
	        				ApplicationPreferences.ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_EVEN_IF_SILENCED_DEFAULT)) {
	        			volume = ApplicationPreferences.Notifications.Volume.BatteryDischarged.getVolume(getBaseContext());
	        			play = true;
	        		} else {
	        			play = false;
	        		}
	        	}
	    		LogUtilities.show(this, String.format("Sound %s be played due to settings", (play ? "can" : "can't")));
	    		if (play) {
	    			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) || (streamType != ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext())) ||
	    					ApplicationPreferences.getBoolean(getBaseContext(), "silence-sounds-if-wearable-connected-key",
	    							ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT)) playbackStreamType = streamType;
	    			else playbackStreamType = AudioManager.STREAM_ALARM;
	    			MediaPlayerService.play(
	    					getBaseContext(), alarm, playbackStreamType, VolumeUtilities.toOtherStreamVolume(getBaseContext(),
				        		    	ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext()), volume, playbackStreamType));
	    		}
	        };
	        WearableNotificationSender.showNotification(
	        		getBaseContext(),
		        	iBatteryIntentQueries.StatusBarNotification.getText(R.string.battery_wearable_notificaton_title, R.string.app_name),
		        	iBatteryIntentQueries.StatusBarNotification.getSubText(R.string.battery_wearable_notificaton_subtitle, R.string.battery_wearable_notificaton_subtitle_unknown));
	        // The next repeat time, which the caller turns into an alarm delay.
	        return ApplicationPreferences.Notifications.Repeats.BatteryDischarged.getNextNotificationTime(getBaseContext(), iLastNotificationTime);
	    }
	}

	/**
	 * Stateless alert for connecting a charger. onConnectionStateChanged calls play once per
	 * unplugged-to-plugged transition, with no repeats or timing.
	 */
	private class DevicePlugged {
	    public DevicePlugged() {
	    }

	    public boolean isMonitorized() {
	        return ApplicationPreferences.getBoolean(getBaseContext(), "enable-device-plugged-to-charger-notification", ApplicationPreferences.ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_DEFAULT);
	    }

	    /**
	     * The charger type is passed in by the caller; for plugging it is the current charger
	     * type.
	     */
	    public boolean isChargerMonitorized(int chargertype) {
	        return ApplicationPreferences.Notifications.Chargers.DevicePlugged.isAcceptedCharger(getBaseContext(), chargertype);
	    }
	    
	    /**
	     * Missing key gives the default notification sound; an empty stored value disables the
	     * sound.
	     */
	    private Uri getSound() {
	    	if (! ApplicationPreferences.hasKey(getBaseContext(), "device-plugged-to-charged-sound")) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    	String sound = ApplicationPreferences.getString(getBaseContext(), "device-plugged-to-charged-sound", null);
	    	return (((sound == null) || sound.isEmpty()) ? null : Uri.parse(sound));
	    }

	    /**
	     * Plays at once with no repeat timing: vibration, then sound if any, then the wearable
	     * notification.
	     */
	    public void play() {
	        if (ApplicationPreferences.Notifications.Vibration.DevicePlugged.shouldVibrate(getBaseContext())) ApplicationPreferences.Notifications.Vibration.DevicePlugged.vibrate(getBaseContext());
	        Uri alarm = getSound();
	        if (alarm != null) {
	        	boolean play;
	        	int streamType, playbackStreamType, volume;
	        	
	        	streamType = ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext());
        		volume = -1;
	        	// Same stream and volume rules as the battery alerts, using the device-plugged
	        	// profile, volume and even-if-silenced settings.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        		if (ApplicationPreferences.Notifications.SystemProfiles.DevicePlugged.isAccepted(getBaseContext(), ApplicationPreferences.Notifications.SystemProfiles.getActive(getBaseContext()))) {
		            	play = true;
		        		if (!ApplicationPreferences.Notifications.Volume.DevicePlugged.isUsingSystemVolume(getBaseContext())) {
		            		streamType = ((VolumeUtilities.getInterruptionFilter(getBaseContext()) == NotificationManager.INTERRUPTION_FILTER_NONE) ?
		            				AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM);
		            		volume = ApplicationPreferences.Notifications.Volume.DevicePlugged.getVolume(getBaseContext());
		        		}
	        		} else {
	            		play = false;
	        		}
	        	} else {
	        		if (ApplicationPreferences.Notifications.Volume.DevicePlugged.isUsingSystemVolume(getBaseContext())) {
	        			play = true;
	        		} else if ((! VolumeUtilities.isSilenced(getBaseContext())) || ApplicationPreferences.getBoolean(getBaseContext(),
	        				"enable-device-plugged-to-charger-play-notification-even-if-silenced",
	        				ApplicationPreferences.ENABLE_DEVICE_PLUGGED_TO_CHARGER_PLAY_NOTIFICATION_EVEN_IF_SILENCED_DEFAULT)) {
	        			volume = ApplicationPreferences.Notifications.Volume.DevicePlugged.getVolume(getBaseContext());
	        			play = true;
	        		} else {
	        			play = false;
	        		}
	        	}
	    		LogUtilities.show(this, String.format("Sound %s be played due to settings", (play ? "can" : "can't")));
	    		if (play) {
	    			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) || (streamType != ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext())) ||
	    					ApplicationPreferences.getBoolean(getBaseContext(), "silence-sounds-if-wearable-connected-key",
	    							ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT)) playbackStreamType = streamType;
	    			else playbackStreamType = AudioManager.STREAM_ALARM;
	    			MediaPlayerService.play(
	    					getBaseContext(), alarm, playbackStreamType, VolumeUtilities.toOtherStreamVolume(getBaseContext(),
				        		    	ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext()), volume, playbackStreamType));
	    		}
	        };
	        WearableNotificationSender.showNotification(
	        		getBaseContext(),
	        		iBatteryIntentQueries.StatusBarNotification.getText(R.string.battery_wearable_notificaton_title, R.string.app_name),
	        		iBatteryIntentQueries.StatusBarNotification.getSubText(R.string.battery_wearable_notificaton_subtitle, R.string.battery_wearable_notificaton_subtitle_unknown));
	    }
	}

	/**
	 * Stateless alert for disconnecting a charger, played once per plugged-to-unplugged
	 * transition.
	 */
	private class DeviceUnplugged {
	    public DeviceUnplugged() {
	    }

	    public boolean isMonitorized() {
	        return ApplicationPreferences.getBoolean(getBaseContext(), "enable-device-unplugged-from-charger-notification", ApplicationPreferences.ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_DEFAULT);
	    }

	    /**
	     * The caller passes the previous charger type, since no charger is attached any more when
	     * this runs.
	     */
	    public boolean isChargerMonitorized(int chargertype) {
	        return ApplicationPreferences.Notifications.Chargers.DeviceUnplugged.isAcceptedCharger(getBaseContext(), chargertype);
	    }

	    private Uri getSound() {
	    	if (! ApplicationPreferences.hasKey(getBaseContext(), "device-unplugged-from-charged-sound")) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    	String sound = ApplicationPreferences.getString(getBaseContext(), "device-unplugged-from-charged-sound", null);
	    	return (((sound == null) || sound.isEmpty()) ? null : Uri.parse(sound));
	    }

	    /**
	     * Same sequence as the plugged alert: vibration, optional sound with the device-unplugged
	     * settings, then the wearable notification.
	     */
	    public void play() {
	        if (ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.shouldVibrate(getBaseContext())) ApplicationPreferences.Notifications.Vibration.DeviceUnplugged.vibrate(getBaseContext());
	        Uri alarm = getSound();
	        if (alarm != null) {
	        	boolean play;
	        	int streamType, playbackStreamType, volume;
	        	
	        	streamType = ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext());
        		volume = -1;
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        		if (ApplicationPreferences.Notifications.SystemProfiles.DeviceUnplugged.isAccepted(getBaseContext(), ApplicationPreferences.Notifications.SystemProfiles.getActive(getBaseContext()))) {
		            	play = true;
		        		if (!ApplicationPreferences.Notifications.Volume.DeviceUnplugged.isUsingSystemVolume(getBaseContext())) {
		            		streamType = ((VolumeUtilities.getInterruptionFilter(getBaseContext()) == NotificationManager.INTERRUPTION_FILTER_NONE) ?
		            				AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM);
		            		volume = ApplicationPreferences.Notifications.Volume.DeviceUnplugged.getVolume(getBaseContext());
		        		}
	        		} else {
	            		play = false;
	        		}
	        	} else {
	        		if (ApplicationPreferences.Notifications.Volume.DeviceUnplugged.isUsingSystemVolume(getBaseContext())) {
	        			play = true;
	        		} else if ((! VolumeUtilities.isSilenced(getBaseContext())) || ApplicationPreferences.getBoolean(getBaseContext(),
	        				"enable-device-unplugged-from-charger-play-notification-even-if-silenced",
	        				ApplicationPreferences.ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_PLAY_NOTIFICATION_EVEN_IF_SILENCED_DEFAULT)) {
	        			volume = ApplicationPreferences.Notifications.Volume.DeviceUnplugged.getVolume(getBaseContext());
	        			play = true;
	        		} else {
	        			play = false;
	        		}
	        	}
	    		LogUtilities.show(this, String.format("Sound %s be played due to settings", (play ? "can" : "can't")));
	    		if (play) {
	    			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) || (streamType != ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext())) ||
	    					ApplicationPreferences.getBoolean(getBaseContext(), "silence-sounds-if-wearable-connected-key",
	    							ApplicationPreferences.SILENCE_SOUNDS_IF_WEARABLE_CONNECTED_DEFAULT)) playbackStreamType = streamType;
	    			else playbackStreamType = AudioManager.STREAM_ALARM;
	    			MediaPlayerService.play(
	    					getBaseContext(), alarm, playbackStreamType, VolumeUtilities.toOtherStreamVolume(getBaseContext(),
				        		    	ApplicationPreferences.Notifications.Volume.getStreamType(getBaseContext()), volume, playbackStreamType));
	    		}
	        };
	        WearableNotificationSender.showNotification(
	        		getBaseContext(),
		        	iBatteryIntentQueries.StatusBarNotification.getText(R.string.battery_wearable_notificaton_title, R.string.app_name),
		        	iBatteryIntentQueries.StatusBarNotification.getSubText(R.string.battery_wearable_notificaton_subtitle, R.string.battery_wearable_notificaton_subtitle_unknown));
	    }
	}

	/**
	 * Created together with the instance. Their methods read iBatteryIntentQueries, which is
	 * assigned only in onCreate, so none of them may run before onCreate.
	 */
	private BatteryCharged iBatteryCharged = new BatteryCharged();
	private BatteryDischarged iBatteryDischarged = new BatteryDischarged();
	private DevicePlugged iDevicePlugged = new DevicePlugged();
	private DeviceUnplugged iDeviceUnplugged = new DeviceUnplugged();
	private DismissCurrentAlert iDismissCurrentAlert = new DismissCurrentAlert();

	/**
	 * Builds the collaborators before enabling anything: the receiver and the preference listener
	 * can call into iBatteryIntentQueries and iHandler, so both must exist first.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The handler is static, and each new instance makes its own and attaches itself as owner,
		// since the inner handler reads the receiver of the instance that made it.
		iHandler = new MainServiceHandler();
		iHandler.setOwner(this);
		// The receiver and the battery queries are created here, not at field initialization,
		// because they need the created service as context.
		iReceiver = new MainServiceBroadcastReceiver(this);
		iBatteryIntentQueries = new MainServiceBatteryIntentQueries(this);
		// Registers this service as the observer for its own alarm action; onAlarm then runs
		// onBatteryReallyChanged.
		EnhancedAlarmsReceiver.addObserver(this, ACTION_ON_ALARM);
		// Enabling reads the current screen state before registering, so isScreenOn is correct
		// before the first battery update.
		iReceiver.enable();
		// Any preference change re-evaluates the alerts or stops the service, through
		// onSharedPreferenceChanged.
		ApplicationPreferences.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
		LogUtilities.show(this, "Service created");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Battery queries are enabled on every start command, not in onCreate. START_STICKY asks
		// the system to restart the service if it is killed.
		iBatteryIntentQueries.enable();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LogUtilities.show(this, "Destroying service");
		// Unsetting the owner first makes the handler drop pending refresh messages, so none reach
		// the service while it is torn down.
		iHandler.unsetOwner(this);
		ApplicationPreferences.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		iReceiver.disable();
		EnhancedAlarmsReceiver.removeObserver(this);
		// Cancels the pending alert alarm, so no alarm reaches the destroyed service.
		EnhancedAlarmsReceiver.cancel(this, ACTION_ON_ALARM);
		// Removes the ongoing notification before battery queries stop delivering updates.
		iBatteryIntentQueries.StatusBarNotification.hide();
		iBatteryIntentQueries.disable();
		super.onDestroy();
		LogUtilities.show(this, "Service destroyed");
	}

    /**
     * Returns the absolute time of the next alert check from the matching play method, or 0 when
     * nothing needs to be scheduled. Entering one cable state resets the counters of the other, so
     * each state starts counting from scratch.
     */
    private long processBatteryChangedEvent() {
    	if (iBatteryIntentQueries.isValidState()) {
	    	if (iBatteryIntentQueries.isPlugged()) {
	            // Plugged: the low-battery counters restart for the next unplugged period.
	            iBatteryDischarged.reset();
	            LogUtilities.show(this, "Checking if battery needs to be notified due to is charged");
	            if (iBatteryCharged.isMonitorized()) {
		            LogUtilities.show(this, "Battery charged check 1 passed");
		            if (iBatteryCharged.isChargerMonitorized()) {
			            LogUtilities.show(this, "Battery charged check 2 passed");
			            // Checked only after the enable and charger checks, because it also
			            // updates the stored peak level and full flag.
			            if (iBatteryCharged.isBatteryLevelHigherThanRequired()) {
				            LogUtilities.show(this, "Battery charged check 3 passed");
				            // Once the repeat limit is reached the method returns 0, so no further
				            // alarm is scheduled until a reset.
				            if (! iBatteryCharged.isMaximumNumberOfRepeatsReached()) {
					            LogUtilities.show(this, "Battery seems charged");
					            return iBatteryCharged.play();
				            }
			            }
	    	    	}
	            }
	    	} else {
	            // Unplugged: the charged counters and peak level restart, so the next charge has
	            // to meet the threshold again.
	            iBatteryCharged.reset();
	            LogUtilities.show(this, "Checking if battery needs to be notified due to is discharged");
	            if (iBatteryDischarged.isMonitorized()) {
		            LogUtilities.show(this, "Battery discharged check 1 passed");
		            if (iBatteryDischarged.isBatteryLevelLowerThanRequired()) {
			            LogUtilities.show(this, "Battery discharged check 2 passed");
			            if (! iBatteryDischarged.isMaximumNumberOfRepeatsReached()) {
				            LogUtilities.show(this, "Battery seems discharged");
				            return iBatteryDischarged.play();
			            }
	    	    	}
	            }
	            // Nothing to play while unplugged, so no alarm.
	            return 0;
	        }
    	} else {
	        LogUtilities.show(this, "Battery isn't in a valid state");
    	}
        return 0;
    }

    /**
     * Synchronized because it is reached from the receiver, the alarm observer, the preference
     * listener and onBatteryChanged. The pending alarm is always cancelled first, so at most one
     * alert alarm is pending. A dismissed alert leaves nextAlarm at 0 and nothing is rescheduled.
     */
    private synchronized void onBatteryReallyChanged() {
    	long nextAlarm = 0;
    	LogUtilities.show(this, "Starting battery changed event process");
    	EnhancedAlarmsReceiver.cancel(this, ACTION_ON_ALARM);
    	if (iDismissCurrentAlert.isDone()) LogUtilities.show(this, "Current alert can't be played due to is dismissed");
    	else {
	    	nextAlarm = processBatteryChangedEvent();
	    	// The absolute time is passed through TimeUtilities.getDeltaFromEllapsedTime; a 0
	    	// result from processing stays 0.
	    	if (nextAlarm != 0) nextAlarm = TimeUtilities.getDeltaFromEllapsedTime(nextAlarm);
    	}
    	// Only a positive value schedules the alarm; zero or negative leaves none pending after
    	// the cancel above.
    	if (nextAlarm > 0) EnhancedAlarmsReceiver.schedule(this, ACTION_ON_ALARM, null, nextAlarm);
    }

	/**
	 * Called on each cable transition. It stops any playing sound, plays the plug or unplug alert,
	 * hides the wearable notification and, if the status bar notification is visible, runs
	 * onBatteryChanged again. That nested call sees no transition, because onBatteryChanged stores
	 * the new plug state before calling here.
	 */
	public void onConnectedOrDisconnected(boolean connected) {
		MediaPlayerService.stop(getBaseContext(), true);
		onConnectionStateChanged(connected);
		WearableNotificationSender.hideNotification(getBaseContext());
        if (iBatteryIntentQueries.StatusBarNotification.isVisible()) onBatteryChanged();
	}

    /**
     * Drives periodic status bar refreshes while the screen is on. Each refresh goes through
     * onBatteryChanged, which schedules the next one, so the messages form a chain that breaks
     * when the screen turns off.
     */
    private class MainServiceHandler extends EnhancedHandler {
    	private static final int UPDATE_STATUSBAR					= 1;
    	/**
    	 * One minute, the refresh spacing used while the remaining-time estimate is shown.
    	 */
    	private static final long BATTERY_ESTIMATION_UPDATE_INTERVAL = 60000;
    	
		@Override
    	protected void onHandleMessage(Message msg) {
	    	if (msg.what == UPDATE_STATUSBAR) {
	    		// While the screen is off, the message is dropped. The screen-on broadcast calls
	    		// onBatteryChanged, which restarts the chain.
	    		if (iReceiver.isScreenOn()) {
	    			LogUtilities.show(this, "Forcing a statusbar update due to statusbar events timeout");
	    			removeMessages(UPDATE_STATUSBAR);
		    		((MainService) getOwner()).onBatteryChanged();
	    		}
	    	}
		}

		@Override
		protected void onOwnerUnassigned() {
			removeMessages(UPDATE_STATUSBAR);
		}
		
        /**
         * Schedules at most one pending refresh. The delay comes from
         * PowerConnectionReceiver.getNextEventDelay and is capped at one minute when the estimate
         * is shown. For example, a returned 300000 ms becomes 60000 ms with the estimate on and
         * stays 300000 ms with it off.
         */
        public void scheduleStatusBarUpdate() {
        	if (iReceiver.isScreenOn()) {
            	long next = PowerConnectionReceiver.getNextEventDelay((MainService) getOwner(), BATTERY_ESTIMATION_UPDATE_INTERVAL);
            	if (ApplicationPreferences.getBoolean(getBaseContext(), "show-battery-remaining-time-estimation-at-notification", ApplicationPreferences.SHOW_BATTERY_REMAINING_TIME_AT_NOTIFICATION_DEFAULT)) {
            		next = Math.min(BATTERY_ESTIMATION_UPDATE_INTERVAL, next);
            	}
            	removeMessages(UPDATE_STATUSBAR);
            	// Long.MAX_VALUE means no refresh is needed, so nothing is queued after the
            	// removal above.
            	if (next != Long.MAX_VALUE) sendEmptyMessageDelayed(UPDATE_STATUSBAR, next);
        	}
        }
    }

    /**
     * Receives screen, alarm and dismiss broadcasts for the service and keeps the screen state
     * that gates notification refreshes.
     */
    private class MainServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
    	/**
    	 * Kept current from the screen broadcasts; initialized in enable from PowerManager.
    	 */
    	private boolean iScreenOn;
		
		public MainServiceBroadcastReceiver(Context context) {
			super(context);
		}
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event named '%s'", action));
	        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
	        	// The assignment happens inside the call, so the estimator and later isScreenOn
	        	// reads see the same value. While the screen is off, onBatteryChanged skips
	        	// notification updates.
	        	iBatteryIntentQueries.BatteryEstimator.onScreenStateChanged(iScreenOn = false);
	        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
	        	iBatteryIntentQueries.BatteryEstimator.onScreenStateChanged(iScreenOn = true);
	    		// Notification updates were skipped while the screen was off, so a full battery
	    		// pass brings it up to date and restarts the refresh chain.
	    		onBatteryChanged();
	        } else if (ACTION_ON_ALARM.equals(action)) {
	        	onBatteryReallyChanged();
	        } else if (ACTION_DISMISS_CURRENT_ALERT.equals(action)) {
            	// Stops the playing sound before marking the alert dismissed, so the alert is
            	// silenced even when execute finds nothing to dismiss.
            	MediaPlayerService.stop(getBaseContext());
            	iDismissCurrentAlert.execute();
	        } else if (ACTION_REQUEST_IF_CURRENT_ALERT_IS_DISMISSABLE.equals(action)) {
            	// Replies with the current answer through the notify broadcast; the result itself
            	// is not needed here.
            	iDismissCurrentAlert.getIfCanBeDone(true);
        	}
    	}
		
		public void enable() {
			PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
			// isInteractive is used from KitKat Watch on; older versions use isScreenOn.
			iScreenOn = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? pm.isInteractive() : pm.isScreenOn());
	    	// Registers exactly the five actions handled in onReceive.
	    	enable(new String[] { Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, ACTION_ON_ALARM, ACTION_DISMISS_CURRENT_ALERT, ACTION_REQUEST_IF_CURRENT_ALERT_IS_DISMISSABLE });
		}
		
		public boolean isScreenOn() {
			return iScreenOn;
		}
	};

    /**
     * Assigned in onCreate; the alert classes and receiver read it.
     */
    private MainServiceBatteryIntentQueries iBatteryIntentQueries;
	private MainServiceBroadcastReceiver iReceiver;

    /**
     * Adds the remaining-time estimator and the status bar notification to the battery queries,
     * both built from the same battery readings.
     */
    private class MainServiceBatteryIntentQueries extends BatteryIntentQueries {
		/**
		 * Estimates shorter than this show the about-to-finish text instead of a time.
		 */
		private static final long MIN_NEEDED_TIME_TO_DISPLAY_REMAINING_TIME = 60000l;						   // A minute
		/**
		 * Estimates up to six hours are shown as a clock time; longer ones as whole days or hours.
		 */
		private static final long MAX_BATTERY_REMAINING_TIME_TO_DISPLAY_EXACT_TIME = 6 * 60 * 60 * 1000l;	   // 6 hours

		/**
		 * These public fields share the names of their types, so
		 * iBatteryIntentQueries.StatusBarNotification elsewhere refers to the instance.
		 */
		public final BatteryEstimator BatteryEstimator;
		public final StatusBarNotification StatusBarNotification;
		
		public MainServiceBatteryIntentQueries(MainService service) {
			// The service is passed twice: as the context and as the OnBatteryChangedListener that
			// this class implements.
			super(service, service);
			BatteryEstimator = new BatteryEstimator();
			StatusBarNotification = new StatusBarNotification(service);
		}

	    // Status bar notification
	    public class StatusBarNotification extends ServiceNotification {
	        StatusBarNotification(Service service) {
	            // Uses NOTIFICATION_ID, so build's content intent and the displayed notification
	            // share the same id.
	            super(service, NOTIFICATION_ID, true);
	        }

	        /**
	         * Invalid state gives the unknown icon, and charging gives the charging icon before
	         * any level lookup.
	         */
	        private int getSmallIconAsVerticalIcon() {
	            if (! isValidState()) return R.drawable.ic_stat_battery_vertical_unknown;
	            if (isCharging()) return R.drawable.ic_stat_battery_vertical_charging;
	            int level = getChargeLevel();
	            // The level is scaled by 101/11, about 9.18 percent per icon. Level 100 gives
	            // 10.89, index 10; level 50 gives 5.44, index 5; level 9 gives 0.98, index 0;
	            // level 10 gives index 1.
	            if (level >= 0) return BATTERY_ICONS_VERTICAL[(int) (level / (101f / BATTERY_ICONS_VERTICAL.length))];
	            return R.drawable.ic_stat_battery_vertical_unknown;
	        }

	        /**
	         * Clamps the level into the array bounds: 120 gives index 100 and -1 gives index 0.
	         */
	        private int getSmallIconAsText(boolean charging, int level) {
	            return (charging ? BATTERY_NUMBERS_CHARGING : BATTERY_NUMBERS)[Math.max(0, Math.min(
	                  (charging ? BATTERY_NUMBERS_CHARGING : BATTERY_NUMBERS).length - 1, level))];
	        }

	        private int getSmallIconAsText(NotificationCompat.Builder builder) {
	            if (! isValidState()) return R.drawable.ic_stat_battery_text_unknown;
	            int level = getChargeLevel();
	            return getSmallIconAsText(isCharging(), level);
	        }

	        /**
	         * Only the exact style "text" selects number icons; any other value selects the
	         * vertical battery icons.
	         */
	        private int getSmallIcon(NotificationCompat.Builder builder) {
	        	return ("text".equals(ApplicationPreferences.getString(
		            		  getBaseContext(), "battery-icon-style", ApplicationPreferences.BATTERY_ICON_STYLE_DEFAULT)) ?
	        	            getSmallIconAsText(builder) : getSmallIconAsVerticalIcon());
	        }

	        /**
	         * Formats the charge level into the given string resource, or returns the fallback
	         * string when the battery state is invalid.
	         */
	        public String getText(int format, int unknownString) {
	            if (isValidState()) {
	                int level = getChargeLevel();
	                return getString(format, level);
	            } else { 
	                return getString(unknownString);
	            }
	        }
	        
	        /**
	         * Measured in minutes; getTextEx multiplies by 60000 to compare with millisecond
	         * estimates.
	         */
	        private static final int ONE_HOUR = 60;
	        private static final int ONE_DAY = ONE_HOUR * 24;
	        
	        /**
	         * Builds the notification title. The order of checks is: invalid state, full charge,
	         * estimate setting off, no estimate, empty battery while discharging, under one
	         * minute, up to six hours as a clock time, then longer spans as days or hours.
	         */
	        public String getTextEx(int format, int unknownString) {
	        	int resInNearFuture, resInFarFuture, resAfterCharged;
	        	
	            if (! isValidState()) return getString(unknownString);
	            if (isFullCharged()) return getString(R.string.battery_phone_notification_battery_is_fully_charged);
	            int level = getChargeLevel();
	            if (ApplicationPreferences.getBoolean(getBaseContext(), "show-battery-remaining-time-estimation-at-notification", ApplicationPreferences.SHOW_BATTERY_REMAINING_TIME_AT_NOTIFICATION_DEFAULT)) {
	                long time = BatteryEstimator.estimate();
	                // A negative estimate means the estimator had no data, so only the level is
	                // shown.
	                if (time < 0) return getString(format, level);
	                boolean charging = isCharging();
	                if (charging) {
	                	resInNearFuture = R.plurals.battery_phone_notification_time_until_battery_charged_isnt_exact_time;
	                	resInFarFuture = R.plurals.battery_phone_notification_time_until_battery_charged_is_exact_time;
	                	resAfterCharged = R.string.battery_phone_notification_battery_is_fully_charged_in_a_few_seconds;
	                } else {
	                	// Discharging at level 0 shows the fully discharged text without using the
	                	// estimate.
	                	if (level == 0) return getString(R.string.battery_phone_notification_battery_is_fully_discharged);
	                	resInNearFuture = R.plurals.battery_phone_notification_time_until_battery_discharged_isnt_exact_time;
	                	resInFarFuture = R.plurals.battery_phone_notification_time_until_battery_discharged_is_exact_time;
	                	resAfterCharged = R.string.battery_phone_notification_battery_is_fully_discharged;
	                }
	                // Under one minute, so the finished-soon text for the current direction is
	                // shown.
	                if (time < MIN_NEEDED_TIME_TO_DISPLAY_REMAINING_TIME) return getString(resAfterCharged);
	                // The clock time from TimeUtilities.getCurrentTime for the estimate is shown.
	                // The plural quantity is the hour of that time, in 24-hour or 12-hour form as
	                // the device is set.
	                if (time <= MAX_BATTERY_REMAINING_TIME_TO_DISPLAY_EXACT_TIME) {
                		Calendar calendar = Calendar.getInstance();
                		calendar.setTimeInMillis(TimeUtilities.getCurrentTime(time));
        				return getResources().getQuantityString(
        						resInFarFuture, calendar.get(
        								(DateFormat.is24HourFormat(getBaseContext()) ? Calendar.HOUR_OF_DAY : Calendar.HOUR)),
        						DateTimeUtilities.getStringTime(getBaseContext(), calendar.getTimeInMillis(), false));
	                } else {
	                	Resources res = getResources();
	                	int value;
	                	
		            	// Whole days by truncation: 30 hours, 108000000 ms, divided by 86400000
		            	// gives 1 day. Ten hours gives 0, so the hours branch below yields 10.
		            	value = (int) (time / (ONE_DAY * (60 * 1000l)));
	                	if (value > 0) return res.getQuantityString(resInNearFuture, value, res.getQuantityString(R.plurals.days_value, value, value));
		            	value = (int) (time / (ONE_HOUR * (60 * 1000l)));
	                	if (value > 0) return res.getQuantityString(resInNearFuture, value, res.getQuantityString(R.plurals.hours_value, value, value));
	                }
	            }
	            // Reached when the estimate setting is off, and as a fallback after the duration
	            // branches.
	            return getString(format, level);
	        }
	        
	        /**
	         * Builds the second line from four parts: level percent, charged, charging or
	         * discharging status, and temperature and voltage formatted by ApplicationPreferences.
	         */
	        public String getSubText(int format, int unknownString) {
	        	String chargeLevel, status, temperature, voltage;
	        	
	            if (! isValidState()) return getString(unknownString);
	            chargeLevel = getString(R.string.charge_percent, getChargeLevel());
	            status = (isFullCharged() ? getString(R.string.charged) : getString((isCharging() ? R.string.charging : R.string.discharging)));
	            temperature = ApplicationPreferences.Temperature.getTemperatureString(getBaseContext(), getTemperature());
	            voltage = ApplicationPreferences.Voltage.getVoltageValue(getBaseContext(), getVoltage());
	            return getString(format, chargeLevel, status, temperature, voltage);
	        }

	        @Override
	        @SuppressWarnings("deprecation")
	        protected Notification build() {
	            // Built on the background-processes channel with no default sound or vibration;
	            // ongoing and not auto-cancelled.
	            NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), "background-processes");
	            builder.setDefaults(0);
	            builder.setAutoCancel(false);
	            builder.setOngoing(true);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            	// The minimum time with the timestamp hidden keeps any time from being shown
	            	// for this permanent notification.
	            	builder.setWhen(Long.MIN_VALUE);
	            	builder.setShowWhen(false);
	            } else {
	            	builder.setWhen(0);
	            }
	            Intent intent = new Intent(getBaseContext(), MainActivity.class);
	            // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT replaces the
	            // extras of an existing PendingIntent with the same request code.
	            builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, intent,
	                    PendingIntent.FLAG_UPDATE_CURRENT));
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	            	// The first action opens the system battery usage screen in a new task.
	            	intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                builder.addAction(0, getString(R.string.battery_usage_statistics).toUpperCase(),
	    					PendingIntent.getActivity(getBaseContext(), PENDING_INTENT_FIRST_ID+2, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	            	// The dismiss action appears only while the current alert can be dismissed,
	            	// which is why execute sets its flag before rebuilding the notification.
	            	if (iDismissCurrentAlert.getIfCanBeDone(false)) builder.addAction(0, getString(R.string.dismiss_current_alert).toUpperCase(),
	    					PendingIntent.getBroadcast(getBaseContext(), PENDING_INTENT_FIRST_ID+2, new Intent(ACTION_DISMISS_CURRENT_ALERT), PendingIntent.FLAG_UPDATE_CURRENT));
	            }
	            // From Lollipop on, the lock screen setting chooses between secret and public
	            // visibility.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(ApplicationPreferences.getBoolean(getBaseContext(), "hide-notification-from-secure-lockscreen", ApplicationPreferences.HIDE_NOTIFICATION_FROM_SECURE_LOCKSCREEN_DEFAULT) ?
	            		Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PUBLIC);
	            builder.setSmallIcon(getSmallIcon(builder));
	            builder.setContentTitle(getTextEx(R.string.battery_phone_notificaton_title, R.string.app_name));
	            String text = getSubText(R.string.battery_phone_notificaton_subtitle, R.string.battery_phone_notificaton_subtitle_unknown);
	            builder.setContentText(text);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	            	String mode = ApplicationPreferences.getString(getBaseContext(), "show-icon-at-status-bar", ApplicationPreferences.SHOW_ICON_AT_STATUS_BAR_DEFAULT);
	            	// Maximum priority when the icon mode is "always", or "while-charging" during
	            	// charging; otherwise minimum priority.
	            	builder.setPriority(("always".equals(mode) || ("while-charging".equals(mode) && isCharging())) ?
	            			NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_MIN);
	            	if (ApplicationPreferences.getBoolean(getBaseContext(), "show-battery-statistics-at-notification", ApplicationPreferences.SHOW_STATISTICS_AT_NOTIFICATION_DEFAULT)) {
	            		// The expanded view lists the last power events, passing -1 as the level
	            		// when the battery state is invalid.
	            		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(PowerConnectionReceiver.getLastEventsDescription(getBaseContext(), isValidState() ? getChargeLevel() : -1, text)));
	            	} else {
	            		builder.setStyle(null);
	            	}
	            }
	            return builder.build();
	        }
	        
	        @Override
	        public void update() {
	        	// From Android 8 on the notification is always shown
	            boolean show = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || ApplicationPreferences.getBoolean(getBaseContext(), "show-statusbar-notification", ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_DEFAULT));
	            // When the setting hides the notification, hide is called instead of posting a new
	            // one.
	            if (! show) hide();
	            else super.update();
	        }

	        /**
	         * Gives preference changes a way to rebuild the notification through the same
	         * show-or-hide logic.
	         */
	        public void refresh() {
	        	update();
	        }
	    }
	    
	    /**
	     * Estimates the time until full or empty from timed one-level steps. Each step is a
	     * BatteryStateInformation series that starts when the level changes and is finalized at
	     * the next change. Up to eight finalized series are averaged against the series in
	     * progress.
	     */
	    public class BatteryEstimator {
		    /**
		     * The mode in use: none, charging or discharging. A change of mode throws away the
		     * stored history.
		     */
		    private static final int BATTERY_ESTIMATOR_MONITORIZING_NONE					= 0;
		    private static final int BATTERY_ESTIMATOR_MONITORIZING_BATTERY_CHARGING_PROCESS = 1;
		    private static final int BATTERY_ESTIMATOR_MONITORIZING_BATTERY_DISCHARGING_PROCESS = 2;
		    /**
		     * Capacity given to the history list.
		     */
		    private static final int MAX_NUMBER_OF_USED_HISTORICAL_BATTERY_TIMES			= 8;
		    /**
		     * Each valid partial estimate adds 0.0125 to the weight of the next one, so later
		     * entries in iteration order count slightly more.
		     */
		    private static final float ESTIMATION_WEIGHT_DIFFERENCE_DUE_TO_MEASSURE_TIME	= 1.25f / 100;
		    private int iCurrentState													= BATTERY_ESTIMATOR_MONITORIZING_NONE;
		    /**
		     * The level seen at the last update; a different reading marks the end of the current
		     * series.
		     */
		    private int iCurrentBatteryChargeLevel;
		    /**
		     * Finalized series used for estimation.
		     */
		    private final List<BatteryStateInformation> iBatteryStates					= new MaxCapacityList<BatteryStateInformation>(MAX_NUMBER_OF_USED_HISTORICAL_BATTERY_TIMES);
		    /**
		     * The series still in progress; null right after a mode change until the first level
		     * change.
		     */
		    private BatteryStateInformation iCurrentBatteryState;
		    
		    /**
		     * Called on every battery update. A mode change clears the history. A level change
		     * closes the running series and starts a new one at the new level. An invalid reading
		     * only sets the mode to none, so the next valid reading counts as a mode change and
		     * clears the history.
		     */
		    public synchronized void update() {
				if (isValidState()) {
			        int state = (isPlugged() ? BATTERY_ESTIMATOR_MONITORIZING_BATTERY_CHARGING_PROCESS : BATTERY_ESTIMATOR_MONITORIZING_BATTERY_DISCHARGING_PROCESS);
		    		int level = getChargeLevel();
			        if (iCurrentState != state) {
			        	LogUtilities.show(this, String.format("Battery status has changed from %d to %d", iCurrentState, state));
			        	iCurrentState = state;
			    		iCurrentBatteryChargeLevel = level;
			    		// History from the other direction does not apply, so it is dropped. The
			    		// current series is nulled, because its start does not coincide with a
			    		// level change.
			    		iBatteryStates.clear();
			    		iCurrentBatteryState = null;
			        } else if (iCurrentBatteryChargeLevel != level) {
			        	long time = TimeUtilities.getEllapsedTime();
			        	boolean onScreenState = iReceiver.isScreenOn();
			        	// Only series that finalize successfully are stored; a series moving the
			        	// wrong way, for example rising while discharging, is discarded.
			        	if ((iCurrentBatteryState != null) && iCurrentBatteryState.finalize((iCurrentState == BATTERY_ESTIMATOR_MONITORIZING_BATTERY_CHARGING_PROCESS), level, time, onScreenState)) {
				        	LogUtilities.show(this, "Adding a new series to battery stats history");
			        		iBatteryStates.add(iCurrentBatteryState);
			        	}
			        	LogUtilities.show(this, "Creating another battery stats series instance");
			        	iCurrentBatteryChargeLevel = level;
			        	// The new series starts at the moment of the level change, so it times a
			        	// complete step to the next level.
			        	iCurrentBatteryState = new BatteryStateInformation(level, time, onScreenState);
			        }
				} else {
		        	LogUtilities.show(this, "Restarting battery estimations data due to battery status unknown");
		        	// The running series and history stay, but estimate returns -1 while the mode
		        	// is none.
		        	iCurrentState = BATTERY_ESTIMATOR_MONITORIZING_NONE;
				}
		    }
		    
		    /**
		     * Forwards screen changes only to the running series; finalized series are no longer
		     * updated.
		     */
		    public synchronized void onScreenStateChanged(boolean on) {
		    	if (iCurrentBatteryState != null) iCurrentBatteryState.updateScreenOnTime(on, TimeUtilities.getEllapsedTime());
		    }
		    
		    /**
		     * Returns milliseconds from now, or -1 without a mode, history or running series, or
		     * when no stored series gives a result.
		     */
		    public long estimate() {
		    	// Weighted average of the partial estimations of every stored series
		    	synchronized (this) {
			    	if ((iCurrentState == BATTERY_ESTIMATOR_MONITORIZING_NONE) || iBatteryStates.isEmpty() || (iCurrentBatteryState == null)) {
			        	LogUtilities.show(this, "Can't estimate due to haven't enough meassures or battery state is unknown");
			    		return -1;
			    	}
		        	double totalResult = 0, totalFactors = 0;
		        	long currentTime = TimeUtilities.getEllapsedTime();
		        	double relationEstimationWeight = 1;
			    	// Closes the running series' screen-on time up to now, so its screen ratio
			    	// covers the whole elapsed part.
			    	iCurrentBatteryState.updateScreenOnTime(iReceiver.isScreenOn(), currentTime);
			    	for(BatteryStateInformation state : iBatteryStates) {
				        // Example with two valid results of 3600000 and 4000000 ms: weights 1 and
				        // 1.0125 give (3600000 + 4050000) / 2.0125, about 3801242 ms.
				        long result = state.estimate(iCurrentState == BATTERY_ESTIMATOR_MONITORIZING_BATTERY_CHARGING_PROCESS, iCurrentBatteryState, currentTime);
			        	if (result >= 0) {
			        		totalResult += relationEstimationWeight * result;
			        		totalFactors += relationEstimationWeight;
			        		// The weight grows only after a valid result, so skipped series do not
			        		// shift the weights of the rest.
			        		relationEstimationWeight += ESTIMATION_WEIGHT_DIFFERENCE_DUE_TO_MEASSURE_TIME;
			        	}
			    	}
			    	// Every stored series returned a negative result, so there is nothing to
			    	// average.
			    	if (totalFactors == 0) {
			        	LogUtilities.show(this, "Can't estimate due to can't obtain partial estimations");
			    		return -1;
			    	}
			        // The weighted average is truncated to whole milliseconds.
			        long finalResult = (long) (totalResult / totalFactors);
		        	LogUtilities.show(this, String.format("Global estimation value is set to %d ms from now", finalResult));
		    		return finalResult;
		    	}
		    }
		    
		    /**
		     * One timed level step: start level, start time, and the screen-on time collected
		     * until finalization. It yields the time per percent and the fraction of that time the
		     * screen was on.
		     */
		    private class BatteryStateInformation {
		    	/**
		    	 * Caps how far screen usage can shift a partial estimate: plus or minus 30
		    	 * percent.
		    	 */
		    	private static final float MAX_ESTIMATION_DIFFERENCE_PERCENT_DUE_TO_SCREEN_STATE = 0.3f;
		    	private final int iStartPercent;
		    	private final long iStartTime;
		    	private long iScreenOnTime							= 0;
		    	/**
		    	 * Long.MAX_VALUE while the screen is off, so updateScreenOnTime adds nothing until
		    	 * the screen turns on.
		    	 */
		    	private long iLastScreenOnStartTime;
		    	private double iOnePercentTime						= 0;
		    	private double iScreenOnRelation					= 0;
		    	private boolean iFinalized							= false;
				
		    	BatteryStateInformation(int startPercent, long startTime, boolean screenOn) {
		    		iStartPercent = startPercent;
		    		iStartTime = startTime;
		    		iLastScreenOnStartTime = (screenOn ? iStartTime : Long.MAX_VALUE);
		    	}

		    	/**
		    	 * Succeeds once, and only if the level changed in the direction of the mode and
		    	 * time moved forward. Later calls return the stored result unchanged. Example:
		    	 * discharging from 80 at time 0 to 79 at 600000 ms gives 600000 ms per percent.
		    	 * With 150000 ms of screen time the screen ratio is 0.25.
		    	 */
		    	public boolean finalize(boolean charging, int endPercent, long endTime, boolean screenOn) {
		    		synchronized (this) {
		        		LogUtilities.show(this, String.format("Trying to finalize battery stats identified by %d with params %d and %s", iStartPercent, endPercent, Boolean.toString(charging)));
		    			if ((! iFinalized) && (iStartPercent != endPercent) && ((! charging) == (iStartPercent > endPercent)) && (endTime > iStartTime)) {
		        			LogUtilities.show(this, "Battery state has been finalized");
		    				// Divided by the size of the level jump, so a two-percent jump over
		    				// 600000 ms gives 300000 ms per percent.
		    				iOnePercentTime = (endTime - iStartTime) / (double) Math.abs(endPercent - iStartPercent);
		    				updateScreenOnTime(screenOn, endTime);
		    				// The screen-on share of the whole step, from 0 to 1.
		    				iScreenOnRelation = iScreenOnTime / (double) (endTime - iStartTime);
		    				iFinalized = true;
		    			}
		    			return iFinalized;
		    		}
		    	}
			    
		    	/**
		    	 * Adds the screen-on time since the last switch-on, then records the new state.
		    	 * For example, screen on at 1000 and a call at 5000 adds 4000 ms. Screen off
		    	 * stores Long.MAX_VALUE, which fails the comparison and adds nothing on the next
		    	 * call.
		    	 */
		    	public synchronized void updateScreenOnTime(boolean on, long currentTime) {
		    		if (iLastScreenOnStartTime < currentTime) {
		    			iScreenOnTime += currentTime - iLastScreenOnStartTime;
		    		}
		    		iLastScreenOnStartTime = (on ? currentTime : Long.MAX_VALUE);
		    	}
		    	
		    	/**
		    	 * Projects this finalized series onto the running series. The progress inside the
		    	 * current level is capped at one percent. The projected level is adjusted by the
		    	 * difference in screen ratio, and the remaining percent is multiplied by this
		    	 * series' time per percent. Returns -1 when this series is not finalized or no
		    	 * time has passed since the running series started.
		    	 */
		    	public long estimate(boolean charging, BatteryStateInformation state, long currentTime) {
		    		synchronized (this) {
		    			double result = -1;
		    			long remaining;
		    			if (iFinalized && (currentTime > state.iStartTime)) {
		    				remaining = currentTime - state.iStartTime;
		    				// Example while discharging: 300000 ms into a series started at 79,
		    				// with 600000 ms per percent, gives a difference of 0.5 and, after the
		    				// sign change, 78.5 percent. With a zero screen factor the result is
		    				// 78.5 × 600000 = 47100000 ms.
		    				double estimatedPercentDifference = Math.min(remaining / iOnePercentTime, 1);
		    				if (! charging) estimatedPercentDifference *= -1;
		    				double estimatedPercent = state.iStartPercent + estimatedPercentDifference;
		    				// Difference between the screen on ratio of this series and the one of the current series
		    				double screenOnFactor = iScreenOnRelation - (state.iScreenOnTime / (double) remaining);
		    				LogUtilities.show(this, String.format(
		    						"Battery %s charging, current charge level is %.03f, state charge level is %d and screen state multiplier is %.03f",
		    						(charging ? "is" : "isn't"), estimatedPercent, iStartPercent, screenOnFactor));
		    				// Limits the screen factor to plus or minus 0.3 before it scales the
		    				// projected level and the result.
		    				screenOnFactor = MathUtilities.toRange(screenOnFactor, -MAX_ESTIMATION_DIFFERENCE_PERCENT_DUE_TO_SCREEN_STATE, MAX_ESTIMATION_DIFFERENCE_PERCENT_DUE_TO_SCREEN_STATE);
		    				// The projected level is scaled by the screen factor, then kept
		    				// between 0 and 100.
		    				estimatedPercent = Math.max(0, Math.min(100, estimatedPercent + (estimatedPercent * screenOnFactor))); 
		    				// Charging counts the percent still missing up to 100; discharging
		    				// counts the percent still left.
		    				result = (charging ? ((100 - estimatedPercent) * iOnePercentTime) : (estimatedPercent * iOnePercentTime));
		    				// The sign of the factor is flipped between charging and discharging
		    				// before it scales the time.
		    				result += (charging ? -screenOnFactor : screenOnFactor) * result;
		    			}
	        			LogUtilities.show(this, String.format("Partial estimation value is set to %d ms from now", (long) result));
		    			return (long) result;
		    		}
		    	}
		    }
	    }
    }

	/**
	 * Entry point for every battery update from the queries, and also called by the refresh
	 * handler, the screen-on broadcast and onConnectedOrDisconnected. It compares the new reading
	 * with the stored one, handles cable transitions, updates the estimator and the visible
	 * notification, and re-evaluates alerts only when plug, full or level actually changed.
	 */
	@Override
	public void onBatteryChanged() {
		boolean pluged = iBatteryIntentQueries.isPlugged(), previousPlugged = iBatteryPlugged;
		boolean fullCharged = iBatteryIntentQueries.isFullCharged(), previousFullCharged = iBatteryFullCharged;
		int chargeLevel = iBatteryIntentQueries.getChargeLevel(), previousChargeLevel = iBatteryLevel;
		LogUtilities.show(
				this, String.format("Current intent rellevant values are (%d, %s, %s) and previous values was (%d, %s, %s)", chargeLevel, Boolean.toString(fullCharged), Boolean.toString(pluged),
				previousChargeLevel, Boolean.toString(previousFullCharged), Boolean.toString(previousPlugged)));
		// The new values are stored before any handling, so the nested onBatteryChanged that
		// onConnectedOrDisconnected can trigger sees no transition and does not repeat the plug
		// alert.
		iBatteryPlugged = pluged;
		iBatteryFullCharged = fullCharged;
		iBatteryLevel = chargeLevel;
		// XOR is true only on a real plug or unplug. With the stored state starting false, the
		// first update while plugged counts as a plug.
		if (previousPlugged ^ pluged) {
			onConnectedOrDisconnected(pluged);
			// The dismiss flag is cleared after the plug alert; dismissals always end at a cable
			// change.
			iDismissCurrentAlert.reset();
		}
		iBatteryIntentQueries.BatteryEstimator.update();
        // While the screen is off, neither the notification nor the refresh chain is updated; the
        // screen-on broadcast catches up later.
        if (iReceiver.isScreenOn()) {
    		iBatteryIntentQueries.StatusBarNotification.update();
    		iHandler.scheduleStatusBarUpdate();
        }
    	// Repeated readings with the same plug, full and level values do not restart alert
    	// evaluation. Because the stored level starts at -1, the first real reading always
    	// triggers it.
    	if ((previousPlugged ^ pluged) || (previousFullCharged ^ fullCharged) || (previousChargeLevel != chargeLevel)) onBatteryReallyChanged();
	}

	@Override
	public void onAlarm(String action, Object extras) {
		onBatteryReallyChanged();
	}

    /**
     * Plays the plug or unplug alert once, only when it is enabled and the charger type is
     * accepted.
     */
    private void onConnectionStateChanged(boolean connected) {
        if (connected) {
            LogUtilities.show(this, "Checking if device plugged needs to be notified");
            if (iDevicePlugged.isMonitorized()) {
                LogUtilities.show(this, "Device plugged check 1 passed");
                if (iDevicePlugged.isChargerMonitorized(iBatteryIntentQueries.getChargerType())) {
                    LogUtilities.show(this, "Device plugged needs to be notified");
                    iDevicePlugged.play();
                }
            }
        } else {
    		LogUtilities.show(this, "Checking if device unplugged needs to be notified");
            if (iDeviceUnplugged.isMonitorized()) {
                LogUtilities.show(this, "Device unplugged check 1 passed");
                // The previous charger type is checked, because the charger that was removed is
                // the relevant one.
                if (iDeviceUnplugged.isChargerMonitorized(iBatteryIntentQueries.getPreviousChargerType())) {
                    LogUtilities.show(this, "Device unplugged needs to be notified");
                    iDeviceUnplugged.play();
                }
            }
        }
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (! needsToBeRun(this)) stopSelf();
		else {
			LogUtilities.show(this, String.format("The value of '%s' has changed", key));
			iBatteryIntentQueries.StatusBarNotification.refresh();
			onBatteryReallyChanged();
		}
	}
	
	/**
	 * Last reading seen by onBatteryChanged. The starting values make the first update while
	 * plugged count as a plug and make any first valid level count as a change.
	 */
	private boolean iBatteryPlugged = false;
	private boolean iBatteryFullCharged = false;
	private int iBatteryLevel = -1;

    /**
     * The service runs only with cookie consent and when at least one feature is on: the status
     * bar notification or any of the four alert types.
     */
    public static boolean needsToBeRun(Context context) {
        return (AdsUtilities.isCookiesConsentObtained(context) && (ApplicationPreferences.getBoolean(
                    context, "show-statusbar-notification", ApplicationPreferences.SHOW_STATUSBAR_NOTIFICATION_DEFAULT) ||
        		ApplicationPreferences.getBoolean(
                    context, "enable-battery-charged-notifications", ApplicationPreferences.ENABLE_BATTERY_CHARGED_NOTIFICATIONS_DEFAULT) ||
        		ApplicationPreferences.getBoolean(
                    context, "enable-battery-discharged-notifications", ApplicationPreferences.ENABLE_BATTERY_DISCHARGED_NOTIFICATIONS_DEFAULT) ||
                ApplicationPreferences.getBoolean(
                         context, "enable-device-plugged-to-charger-notification", ApplicationPreferences.ENABLE_DEVICE_PLUGGED_TO_CHARGER_NOTIFICATION_DEFAULT) ||
                ApplicationPreferences.getBoolean(
                        context, "enable-device-unplugged-from-charger-notification", ApplicationPreferences.ENABLE_DEVICE_UNPLUGGED_FROM_CHARGER_NOTIFICATION_DEFAULT)));
    }
    
    /**
     * Synchronized so two callers cannot both see the service stopped and start it twice. A
     * running service gets the action as a broadcast instead, and a null action then sends
     * nothing.
     */
    public static synchronized void startService(Context context, String action) {
        if (needsToBeRun(context)) {
        	if (! ServiceUtilities.isRunning(context, MainService.class)) {
        		Intent intent = new Intent(context, MainService.class);
        		// From Android 8 on the service has to be started as a foreground service; its
        		// permanent notification is always shown there.
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent);
        		else context.startForegroundService(intent);
        	} else if (action != null) context.sendBroadcast(new Intent(action));
        }
    }
    
    public static void startService(Context context) {
    	startService(context, null);
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, MainService.class));
    }

    /**
     * Returns whether the service is running. The answer itself arrives later as an
     * ACTION_NOTIFY_IF_CURRENT_ALERT_IS_DISMISSABLE broadcast with EXTRA_DISMISSABLE.
     */
    public static boolean getIfCurrentAlertIsDismissable(Context context) {
    	boolean running;

    	if ((running = ServiceUtilities.isRunning(context, MainService.class))) {
    		context.sendBroadcast(new Intent(ACTION_REQUEST_IF_CURRENT_ALERT_IS_DISMISSABLE));
    	}
    	return running;
    }
    
    /**
     * Returns whether the dismiss request could be sent; the service still decides through
     * DismissCurrentAlert.execute whether anything is dismissed.
     */
    public static boolean dismissCurrentAlert(Context context) {
    	boolean running;

    	if ((running = ServiceUtilities.isRunning(context, MainService.class))) {
    		context.sendBroadcast(new Intent(ACTION_DISMISS_CURRENT_ALERT));
    	}
    	return running;
    }
    
    /**
     * After an app update the service is started again if needed, with no action broadcast.
     */
    public static void onPackageUpdated(Context context) {
    	startService(context, null);
    }

    /**
     * After boot the service is started if any enabled feature needs it.
     */
    public static void onBootCompleted(Context context) {
    	startService(context, null);
    }

}
