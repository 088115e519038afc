/*
 * Records when the charging cable was last plugged or unplugged, plus the battery level at that
 * moment and at boot, in a private preferences file, and turns these into readable text. onReceive
 * handles the power connect and disconnect broadcasts, stores the event and rebroadcasts it as
 * ACTION_CABLE_CONNECTED_OR_DISCONNECTED. onBootCompleted and onShutdownStarted reset the stored
 * values, and between shutdown and the next boot a flag suppresses both the descriptions and the
 * refresh scheduling. getNextEventDelay tells the caller when the "time ago" text next changes,
 * and onPackageUpdated migrates the file using a stored version number.
 */
package com.briravex.batterynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.TimeUtilities;

import java.util.ArrayList;
import java.util.List;

public class PowerConnectionReceiver extends BroadcastReceiver {
	public static final String ACTION_CABLE_CONNECTED_OR_DISCONNECTED = PowerConnectionReceiver.class.getName() + ".CABLE_CONNECTED_OR_DISCONNECTED";
	public static final String EXTRA_CABLE_CONNECTED = "connected";
	
	private static final String PREFERENCES_FILENAME = "power-connection";
	private static final String PREFERENCES_VERSION_KEY = "version";
	/**
	 * Written with each cable event and compared in onPackageUpdated; a file that has no version
	 * reads back as 0.
	 */
	private static final float PREFERENCES_VERSION = 2.0f;
	private static final String LAST_CABLE_EVENT_TIME_KEY = "last-cable-event-time";
	private static final String LAST_CABLE_EVENT_TYPE_KEY = "last-cable-event-type";
	private static final String LAST_CABLE_EVENT_BATTERY_KEY = "last-cable-event-charge";
	private static final String LAST_REBOOT_BATTERY_KEY = "last-reboot-charge";
    /**
     * Set at shutdown and removed at boot; while it is true, getLastEventsDescription appends
     * nothing and getNextEventDelay returns Long.MAX_VALUE.
     */
    private static final String DEVICE_STARTUP_NOT_COMPLETED_KEY = "device-startup-not-completed";
    private static final String DEVICE_PLUGGED_EVENT = "plugged";
    private static final String DEVICE_UNPLUGGED_EVENT = "unplugged";

    private static SharedPreferences getPreferences(Context context) { return(context.getSharedPreferences(PREFERENCES_FILENAME,Context.MODE_PRIVATE)); }

    private static int getBatteryLevel(Context context) {
        try {
            // Registering a null receiver only returns the current sticky battery intent, so
            // nothing stays registered.
            Intent intent = context.getApplicationContext().registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
                // Truncates toward zero: level 7 on a scale of 9 gives 100 × 0.777…, which becomes
                // 77.
                if ((level >= 0) && (scale >= 0)) return((int) (100*((float)level/(float) scale)));
            }
        } catch (Exception e) { LogUtilities.show(PowerConnectionReceiver.class,e); }
        // -1 means the level is unknown; readers of the stored charge treat -1 as "no percentage".
        return(-1);
    }
	
    /**
     * time is a duration in milliseconds. Days, hours and minutes are each added only when the
     * remainder is strictly greater than one unit: 90,061,000 ms gives 1 day, then 3,661,000 gives
     * 1 hour, then 61,000 gives 1 minute; exactly 3,600,000 ms gives 60 minutes.
     */
    private static String getTimeDistance(Resources resources, long time) {
        int quantity;
        if (time < 1000*60) return(resources.getString(R.string.a_moment_ago));
        List<String> array = new ArrayList<String>();
        if (time > 1000*60*60*24) {
            quantity = (int) (time/(1000*60*60*24));
            array.add(resources.getQuantityString(R.plurals.days_value,quantity,quantity));
            time %= 1000*60*60*24;
        }
        if (time > 1000*60*60) {
            quantity = (int) (time/(1000*60*60));
            array.add(resources.getQuantityString(R.plurals.hours_value,quantity,quantity));
            time %= 1000*60*60;
        }
        if (time > 1000*60) {
            quantity = (int) (time/(1000*60));
            array.add(resources.getQuantityString(R.plurals.minutes_value,quantity,quantity));
        }
        // The parts are joined with the middle separator and the "and" separator, then placed into
        // the "more than one minute ago" string.
        return(resources.getString(R.string.more_than_one_minute_ago,
                StringUtilities.join(array,resources.getString(R.string.strings_middle_separator), resources.getString(R.string.strings_and_separator))));
    }

    /**
     * Converts the elapsed-clock time to wall-clock time and picks the time-only format when it
     * falls on today, otherwise the date-and-time format; both get the distance text as their
     * second argument. getLastEventsDescription passes 0 for the reboot line.
     */
    private static String getTimeEventDescription(Context context, int timeFormat, int dateTimeFormat, long ellapsedTime) {
        Resources resources = context.getResources();
        long currentTime = TimeUtilities.getCurrentTime();
        long time = TimeUtilities.getCurrentTimeFromEllapsedTime(ellapsedTime);
        if (DateTimeUtilities.refersToSameDay(time,currentTime))
            return(resources.getString(timeFormat,
                    DateTimeUtilities.getStringTime(context,time,false),
                    getTimeDistance(resources,currentTime-time)));
        return(resources.getString(dateTimeFormat,
                DateTimeUtilities.getStringDateTime(context,R.string.date_time,time,false),
                getTimeDistance(resources,currentTime-time)));
    }

    /**
     * Appends up to two paragraphs to formattedDescription, each preceded by a blank line: the
     * last cable event and the last reboot. Each one is gated by its own application preference,
     * and nothing is appended while the startup-not-completed flag is set.
     */
    public static String getLastEventsDescription(Context context, int currentBatteryPercent, String formattedDescription) {
        SharedPreferences preferences = getPreferences(context);
        StringBuilder description = new StringBuilder();
        description.append(formattedDescription);
        if (! preferences.getBoolean(DEVICE_STARTUP_NOT_COMPLETED_KEY, false)) {
            boolean lastReboot = false;
            long lastCableEventTime = preferences.getLong(LAST_CABLE_EVENT_TIME_KEY, 0);
            if ((lastCableEventTime != 0) && ApplicationPreferences.getBoolean(context, "show-device-plug-unplug-time", ApplicationPreferences.SHOW_DEVICE_PLUG_AND_UNPLUG_TIME_DEFAULT)) {
                // A missing event type counts as a plug event.
                boolean connected = DEVICE_PLUGGED_EVENT.equals(preferences.getString(LAST_CABLE_EVENT_TYPE_KEY, DEVICE_PLUGGED_EVENT));
                String chain = connected ? getTimeEventDescription(context, R.string.last_plug_info_time, R.string.last_plug_info_date_time, lastCableEventTime) : getTimeEventDescription(context, R.string.last_unplug_info_time, R.string.last_unplug_info_date_time, lastCableEventTime);
                int batteryPercent = preferences.getInt(LAST_CABLE_EVENT_BATTERY_KEY, -1);
                if (batteryPercent != -1) {
                    // Marks that the cable paragraph already shows a charge comparison, so the
                    // reboot paragraph leaves its own percentage out. With a stored charge of 40
                    // and a current charge of 75, the arguments are 40, 75 and 35; abs keeps the
                    // change positive when the battery drains.
                    lastReboot = true;
                    chain = context.getString(connected ? R.string.last_plug_info_with_charge_percent : R.string.last_unplug_info_with_charge_percent, chain, batteryPercent, currentBatteryPercent, Math.abs(currentBatteryPercent - batteryPercent));
                }
                description.append("\n\n");
                description.append(chain);
            }
            if (ApplicationPreferences.getBoolean(context, "show-device-boot-time", ApplicationPreferences.SHOW_DEVICE_BOOT_TIME_DEFAULT)) {
                String chain = getTimeEventDescription(context, R.string.last_reboot_info_time, R.string.last_reboot_info_date_time, 0);
                int batteryPercent = preferences.getInt(LAST_REBOOT_BATTERY_KEY, -1);
                // The boot-time charge appears only when the cable paragraph showed no charge.
                if ((batteryPercent != -1) && (! lastReboot)) chain =
                        context.getString(R.string.last_reboot_info__with_charge_percent, chain, batteryPercent, currentBatteryPercent, Math.abs(currentBatteryPercent - batteryPercent));
                description.append("\n\n");
                description.append(chain);
            }
        }
        return(description.toString());
    }

    /**
     * The type, elapsed time and battery level are written in one synchronous commit, which
     * finishes before the broadcast is sent.
     */
    private void onCableConnectedOrDisconnected(Context context, boolean connected) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(LAST_CABLE_EVENT_TYPE_KEY, connected ? DEVICE_PLUGGED_EVENT : DEVICE_UNPLUGGED_EVENT);
        editor.putLong(LAST_CABLE_EVENT_TIME_KEY, TimeUtilities.getEllapsedTime());
        editor.putInt(LAST_CABLE_EVENT_BATTERY_KEY, getBatteryLevel(context));
        // Stamping the version here means any file holding cable data carries the current version.
        editor.putFloat(PREFERENCES_VERSION_KEY, PREFERENCES_VERSION);
        editor.commit();
        context.sendBroadcast(new Intent(ACTION_CABLE_CONNECTED_OR_DISCONNECTED).putExtra(EXTRA_CABLE_CONNECTED,connected));
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this,String.format("Received event %s",action));
		// Other actions are only logged.
		if (Intent.ACTION_POWER_CONNECTED.equals(action)) onCableConnectedOrDisconnected(context,true);
		else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) onCableConnectedOrDisconnected(context,false);
	}
	
	/**
	 * Saves the charge at boot, drops the cable event recorded before the reboot, and clears the
	 * startup flag so descriptions and scheduling resume.
	 */
	public static void onBootCompleted(Context context) {
	    SharedPreferences.Editor editor = getPreferences(context).edit();
	    editor.putInt(LAST_REBOOT_BATTERY_KEY,getBatteryLevel(context));
	    editor.remove(LAST_CABLE_EVENT_TYPE_KEY);
	    editor.remove(LAST_CABLE_EVENT_TIME_KEY);
	    editor.remove(LAST_CABLE_EVENT_BATTERY_KEY);
	    editor.remove(DEVICE_STARTUP_NOT_COMPLETED_KEY);
        editor.commit();
	}
	
	/**
	 * Clears every stored event and sets the flag that onBootCompleted later removes.
	 */
	public static void onShutdownStarted(Context context) {
	    SharedPreferences.Editor editor = getPreferences(context).edit();
	    editor.remove(LAST_REBOOT_BATTERY_KEY);
        editor.remove(LAST_CABLE_EVENT_TYPE_KEY);
        editor.remove(LAST_CABLE_EVENT_TIME_KEY);
        editor.remove(LAST_CABLE_EVENT_BATTERY_KEY);
        editor.putBoolean(DEVICE_STARTUP_NOT_COMPLETED_KEY,true);
        editor.commit();
	}
	
	/**
	 * A version of 0 means the file has no version key, so its cable time and the old
	 * "last-reboot-time" key are removed. Any other mismatch only updates the stored number.
	 */
	public static void onPackageUpdated(Context context) {
		SharedPreferences preferences = getPreferences(context);
		float oldVersion = preferences.getFloat(PREFERENCES_VERSION_KEY, 0f);
		if (oldVersion != PREFERENCES_VERSION) {
			SharedPreferences.Editor editor = preferences.edit();
			if (oldVersion == 0f) editor.remove(LAST_CABLE_EVENT_TIME_KEY).remove("last-reboot-time");
			editor.putFloat(PREFERENCES_VERSION_KEY, PREFERENCES_VERSION);
			editor.commit();
		}
	}
	
	/**
	 * Returns the milliseconds until the next whole multiple of updatePeriod since each shown
	 * event, taking the sooner of the two; updatePeriod must be positive or the modulo throws.
	 * With a period of 60,000, a cable event at 10,000 and a current time of 135,000, the cable
	 * delay is 60,000 − 5,000 = 55,000 and the reboot delay is 60,000 − 15,000 = 45,000, so the
	 * result is 45,000.
	 */
	public static long getNextEventDelay(Context context, long updatePeriod) {
	    SharedPreferences preferences = getPreferences(context);
	    boolean deviceNotRebooted = preferences.getBoolean(DEVICE_STARTUP_NOT_COMPLETED_KEY,false);
        // Long.MAX_VALUE stays as the result when neither line is shown or the startup flag is
        // set.
        long delayToNextPlugUnplugEvent = Long.MAX_VALUE, delayToNextRebootEvent = Long.MAX_VALUE;
        if (! deviceNotRebooted) {
            long ellapsedTime = TimeUtilities.getEllapsedTime();
            long lastEventTime = preferences.getLong(LAST_CABLE_EVENT_TIME_KEY,0);
            if ((lastEventTime != 0) && ApplicationPreferences.getBoolean(context, "show-device-plug-unplug-time", ApplicationPreferences.SHOW_DEVICE_PLUG_AND_UNPLUG_TIME_DEFAULT))
                delayToNextPlugUnplugEvent = updatePeriod - ((ellapsedTime-lastEventTime)%updatePeriod);
            if (ApplicationPreferences.getBoolean(context,"show-device-boot-time",ApplicationPreferences.SHOW_DEVICE_BOOT_TIME_DEFAULT))
                delayToNextRebootEvent = updatePeriod-(ellapsedTime%updatePeriod);
        }
        return(Math.min(delayToNextRebootEvent,delayToNextPlugUnplugEvent));
	}
}
