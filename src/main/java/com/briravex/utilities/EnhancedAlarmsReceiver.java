package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receiver declared in the manifest that wakes the process for alarms scheduled through it. Each
 * action has at most one pending alarm, and when it fires the observers of that action are told.
 */
public class EnhancedAlarmsReceiver extends BroadcastReceiver {
	public interface EnhancedAlarmObserver {
		void onAlarm(String action, Object extras);
	}

	private static final Map<String, List<EnhancedAlarmObserver>> iObservers = new HashMap<String, List<EnhancedAlarmObserver>>();
	/**
	 * The extras stay in memory with the observers, keyed by action, because a pending intent can
	 * only carry parcelable values.
	 */
	private static final Map<String, Object> iExtras = new HashMap<String, Object>();

	public static void addObserver(EnhancedAlarmObserver observer, String action) {
		synchronized (iObservers) {
			List<EnhancedAlarmObserver> observers = iObservers.get(action);
			if (observers == null) iObservers.put(action, observers = new ArrayList<EnhancedAlarmObserver>());
			if (!observers.contains(observer)) observers.add(observer);
		}
	}

	/**
	 * Removes the observer from every action it observes.
	 */
	public static void removeObserver(EnhancedAlarmObserver observer) {
		synchronized (iObservers) {
			for (List<EnhancedAlarmObserver> observers : iObservers.values()) observers.remove(observer);
		}
	}

	private static PendingIntent getPendingIntent(Context context, String action, int flags) {
		// The intent names this class, so only this receiver gets the alarm; the action tells the
		// alarms apart.
		Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, flags);
	}

	/**
	 * Schedules the action's alarm delay milliseconds from now, replacing any alarm pending for
	 * the same action. The alarm wakes the device.
	 */
	public static void schedule(Context context, String action, Object extras, long delay) {
		synchronized (iExtras) {
			iExtras.put(action, extras);
		}
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent intent = getPendingIntent(context, action, PendingIntent.FLAG_UPDATE_CURRENT);
		long time = SystemClock.elapsedRealtime() + delay;
		// From API 19 plain alarms may be deferred, so the exact variant keeps repeated alerts on
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, intent);
		else manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, intent);
		LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Alarm %s scheduled in %d ms", action, delay));
	}

	public static void cancel(Context context, String action) {
		PendingIntent intent = getPendingIntent(context, action, PendingIntent.FLAG_NO_CREATE);
		// No pending intent means no alarm is pending for the action.
		if (intent != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
			intent.cancel();
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Alarm %s cancelled", action));
		}
		synchronized (iExtras) {
			iExtras.remove(action);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received alarm %s", action));
		Object extras;
		synchronized (iExtras) {
			extras = iExtras.remove(action);
		}
		List<EnhancedAlarmObserver> observers;
		synchronized (iObservers) {
			// A copy, so an observer may add or remove observers while being told.
			observers = iObservers.containsKey(action) ? new ArrayList<EnhancedAlarmObserver>(iObservers.get(action)) : new ArrayList<EnhancedAlarmObserver>();
		}
		for (EnhancedAlarmObserver observer : observers) observer.onAlarm(action, extras);
	}
}
