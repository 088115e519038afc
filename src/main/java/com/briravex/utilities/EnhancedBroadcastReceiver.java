package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Receiver that registers itself on its context for the actions it is enabled with, until it is
 * disabled.
 */
public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private final Context iContext;
	private boolean iEnabled = false;

	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
	}

	/**
	 * Enabling again replaces the earlier registration, so each broadcast is received once.
	 */
	public synchronized void enable(String[] actions) {
		disable();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		iContext.registerReceiver(this, filter);
		iEnabled = true;
		onEnabled();
	}

	public synchronized void disable() {
		if (iEnabled) {
			iContext.unregisterReceiver(this);
			iEnabled = false;
			LogUtilities.show(this, "Receiver disabled");
		}
	}

	public synchronized boolean isEnabled() {
		return iEnabled;
	}

	/**
	 * Runs after each registration, so a subclass can ask for the state it would otherwise miss.
	 */
	protected void onEnabled() {
		LogUtilities.show(this, "Receiver enabled");
	}
}
