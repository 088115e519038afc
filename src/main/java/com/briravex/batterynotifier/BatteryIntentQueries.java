/*
 * Keeps the latest and the previous battery-changed intents and answers status, level, plug,
 * temperature, voltage, technology and health queries from them. enable registers an inner
 * receiver and then reads the sticky battery intent at once, so the current state is known before
 * any new broadcast arrives. Each later, non-sticky broadcast moves the current intent into the
 * previous slot and notifies the listener. Every query has an Intent form that returns a fixed
 * default for null, and a no-argument form applied to the current intent.
 */
package com.briravex.batterynotifier;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;

public class BatteryIntentQueries {
	public interface OnBatteryChangedListener { public void onBatteryChanged(); }

	public interface OnBatteryChangedListenerEx { public void onBatteryChanged(Intent oldBattery, Intent newBattery); }

	/**
	 * iCurrentIntent stays null until the first battery intent is read, and isValidState reports
	 * exactly that.
	 */
	protected Intent iPreviousIntent, iCurrentIntent = null;
	private final Context iContext;
	/**
	 * The listener is held as Object and dispatched with instanceof in onBatteryChanged.
	 */
	private final Object iListener;
	private final BatteryIntentBroadcastReceiver iReceiver;

	public BatteryIntentQueries(Context context, OnBatteryChangedListener listener) {
		iContext = context;
		iListener = listener;
		iReceiver = new BatteryIntentBroadcastReceiver(iContext);
	}

	public void enable() {
		iReceiver.enable();
	}

	public void disable() {
		iReceiver.disable();
		// Only the previous intent is cleared. The current one is kept, so queries still answer
		// from the last known state while disabled.
		iPreviousIntent = null;
	}
	
	public boolean isEnabled() {
		return iReceiver.isEnabled();
	}

	/**
	 * Synchronized so that the sticky read in enable and the receiver callbacks cannot interleave
	 * the previous/current shift.
	 */
	private synchronized void onBatteryChanged(Intent newBattery) {
		iPreviousIntent = iCurrentIntent;
		iCurrentIntent = newBattery;
		if (iListener != null) {
			// The extended interface is checked first, so an object implementing both interfaces
			// receives both intents.
			if (iListener instanceof OnBatteryChangedListenerEx)
				((OnBatteryChangedListenerEx) iListener).onBatteryChanged(iPreviousIntent, newBattery);
			else if (iListener instanceof OnBatteryChangedListener)
				((OnBatteryChangedListener) iListener).onBatteryChanged();
		}
	}

	private class BatteryIntentBroadcastReceiver extends EnhancedBroadcastReceiver {
		public BatteryIntentBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event %s", action));
			// The sticky intent delivered on registering was already read in enable().
			if (Intent.ACTION_BATTERY_CHANGED.equals(action) && ! isInitialStickyBroadcast()) BatteryIntentQueries.this.onBatteryChanged(intent);
		}

		/**
		 * The sticky intent is read right after registering. After a disable/enable cycle, its
		 * previous intent is the one that was current before disabling.
		 */
		public void enable() {
			enable(new String[] { Intent.ACTION_BATTERY_CHANGED });
			// Sticky broadcast: gives the current battery state right away
			Intent intent = iContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (intent != null) BatteryIntentQueries.this.onBatteryChanged(intent);
		}
	}

	public boolean isValidState() {
		return (iCurrentIntent != null);
	}

	public boolean isFullCharged(Intent intent) {
		return ((intent != null) && (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_FULL));
	}

	public boolean isFullCharged() {
		return isFullCharged(iCurrentIntent);
	}

	public int getStatus(Intent intent) {
		if (intent != null)
			return intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		return BatteryManager.BATTERY_STATUS_UNKNOWN;
	}

	public int getStatus() {
		return getStatus(iCurrentIntent);
	}

	public boolean isCharging(Intent intent) {
		return ((intent != null) && (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING));
	}

	public boolean isCharging() {
		return isCharging(iCurrentIntent);
	}

	public int getChargerType(Intent intent) {
		if (intent != null)
			return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return 0;
	}

	public int getChargerType() {
		return getChargerType(iCurrentIntent);
	}

	public int getPreviousChargerType() {
		return getChargerType(iPreviousIntent);
	}

	public boolean isPlugged(Intent intent) {
		return (getChargerType(intent) != 0);
	}

	public boolean isPlugged() {
		return isPlugged(iCurrentIntent);
	}

	public int getChargeLevel(Intent intent) {
		if (intent != null) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// The level is scaled to a percent: level 45 with scale 50 gives 90. A missing or zero
			// scale returns the raw level, and a missing level returns -1.
			return (((level >= 0) && (scale > 0))?((int) ((level * 100.0f) / scale)):level);
		}
		return -1;
	}

	public int getChargeLevel() {
		return getChargeLevel(iCurrentIntent);
	}

	public float getTemperature(Intent intent) {
		if (intent != null) {
			int value = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			// Values above 100 are read as tenths of a degree, so 305 gives 30.5. Values of 100 or
			// less are returned unchanged, and a missing extra gives -1.
			return (value > 100 ? value / 10.0f : value);
		}
		return -1.0f;
	}

	public float getTemperature() {
		return getTemperature(iCurrentIntent);
	}

	public float getVoltage(Intent intent) {
		if (intent != null) {
			float value = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			// Values above 1000 are read as millivolts, so 3850 gives 3.85. Smaller values are
			// returned unchanged, and a missing extra gives 0.
			return (value > 1000.0f ? value / 1000.0f : value);
		}
		return 0.0f;
	}

	public float getVoltage() {
		return getVoltage(iCurrentIntent);
	}

	public String getTechnology(Intent intent) {
		if (intent != null)
			return intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		return null;
	}

	public String getTechnology() {
		return getTechnology(iCurrentIntent);
	}

	public int getHealth(Intent intent) {
		int health = BatteryManager.BATTERY_HEALTH_UNKNOWN;
		if (intent != null) health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		return health;
	}

	public int getHealth() {
		return getHealth(iCurrentIntent);
	}

	/**
	 * Overload that checks any intent, matching the no-argument check on the current intent.
	 */
	public boolean isValidState(Intent intent) {
		return intent != null;
	}
}
