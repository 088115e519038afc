/*
 * Keeps a private preferences flag that records whether the last phone-state broadcast reported
 * the idle state, so other code can ask whether a call is in progress.
 */
package com.briravex.batterynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.briravex.utilities.LogUtilities;

public class PhoneCallStateChangedReceiver extends BroadcastReceiver {
	private static final String PREFERENCES_FILENAME = "phone-state";
    private static final String PHONE_IDLE_KEY = "phone-idle";
	
	private static SharedPreferences getPreferences(Context context) { return(context.getSharedPreferences(PREFERENCES_FILENAME,Context.MODE_PRIVATE)); }

	public synchronized void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this,String.format("Received event '%s'",action));
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // A missing state extra, or any state other than idle (ringing or off-hook), stores
            // false; commit writes the value synchronously before onReceive returns.
            getPreferences(context).edit().putBoolean(PHONE_IDLE_KEY,TelephonyManager.EXTRA_STATE_IDLE.equals(state)).commit();
        }
	}
	
	/**
	 * Removing the flag makes isPhoneIdle report idle until a new phone-state broadcast arrives.
	 */
	public static void onBootCompleted(Context context) { getPreferences(context).edit().remove(PHONE_IDLE_KEY).commit(); }
	
	public static void onShutdownStarted(Context context) { getPreferences(context).edit().remove(PHONE_IDLE_KEY).commit(); }

    /**
     * Returns true when no broadcast has been recorded since the last boot or shutdown hook.
     */
    public static boolean isPhoneIdle(Context context) { return(getPreferences(context).getBoolean(PHONE_IDLE_KEY,true)); }
}
