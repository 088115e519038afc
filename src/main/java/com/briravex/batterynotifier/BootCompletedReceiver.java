package com.briravex.batterynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

/**
 * On boot, sets up the phone-call and power-connection receivers first and then the main service.
 * Shutdown and package updates reach them here too.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			PhoneCallStateChangedReceiver.onBootCompleted(context);
			PowerConnectionReceiver.onBootCompleted(context);
			MainService.onBootCompleted(context);
		} else if (Intent.ACTION_SHUTDOWN.equals(action)) {
			PhoneCallStateChangedReceiver.onShutdownStarted(context);
			PowerConnectionReceiver.onShutdownStarted(context);
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			PowerConnectionReceiver.onPackageUpdated(context);
			MainService.onPackageUpdated(context);
		}
	}
}
