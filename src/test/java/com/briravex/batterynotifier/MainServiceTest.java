/*
 * Checks MainService under Robolectric: what starts it, when it stops itself, and the notification
 * it posts under id 101 as battery broadcasts, screen changes, preference edits and fake time move
 * on. Before each test, the consent is stored and the service's static handler is cleared. After
 * each test, the service is destroyed and the main looper and threads named "GAC…" are awaited
 * until idle. run() builds the service only from a start that the app itself requested, so each
 * test also checks that request.
 */
package com.briravex.batterynotifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.app.NotificationCompat;

import com.briravex.utilities.DateTimeUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING, CHARGING = BatteryManager.BATTERY_STATUS_CHARGING, AC = BatteryManager.BATTERY_PLUGGED_AC;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by run() and destroyed after each test; null when no service was built.
	 */
	ServiceController<MainService> service;

	@Before
	public void consent() throws Exception {
		ApplicationPreferences.putBoolean(app, "cookies-consent-obtained", true);
		// The static handler belongs to the service instance that made it; each test is a new
		// process, whose first service makes its own.
		Field handler = MainService.class.getDeclaredField("iHandler");
		handler.setAccessible(true);
		// A static field is set by passing null as the instance.
		handler.set(null, null);
	}

	@After
	public void destroy() throws Exception {
		if (service != null) service.destroy();
		// A cable change tells watches through Play services, which work on their own threads and
		// answer on the main looper: that work ends before the next test.
		for (boolean busy = true; busy; idle(0)) {
			Thread.sleep(20);
			busy = ! shadowOf(Looper.getMainLooper()).isIdle();
			for (Thread thread : Thread.getAllStackTraces().keySet())
				busy |= thread.getName().startsWith("GAC") && ((thread.getState() == Thread.State.RUNNABLE) || (thread.getState() == Thread.State.BLOCKED));
		}
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Carries no health or technology extras. Temperature 301 gives 30.1 °C.
	 */
	void battery(int level, int plugged, int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 301).putExtra(BatteryManager.EXTRA_VOLTAGE, 4150));
		idle(0);
	}

	/** Runs the service the app's own code asked the system for. */
	MainService run() {
		// Consumes one started-service entry, the one this run is meant to be.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		// Start flags 0 and start id 1, as the first start from the system would have.
		service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
		idle(0);
		return service.get();
	}

	boolean started() {
		Intent started = shadowOf(app).getNextStartedService();
		return (started != null) && MainService.class.getName().equals(started.getComponent().getClassName());
	}

	Notification shown() {
		// Null once the service has cancelled the notification or has been destroyed.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
	}

	static String title(Notification n) {
		return NotificationCompat.getContentTitle(n).toString();
	}

	String icon() {
		return app.getResources().getResourceEntryName(shown().getSmallIcon().getResId());
	}

	/**
	 * Clicks every list row whose preference has the given key, as a user tap would, and then runs
	 * the looper.
	 */
	static void click(PreferenceFragment fragment, String key) {
		ListView list = fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if ((adapter.getItem(i) instanceof Preference) && key.equals(((Preference) adapter.getItem(i)).getKey())) list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		idle(0);
	}


	@Test
	public void startedByActivityBootPackageUpdateAndSettingsSwitch() {
		// Consent is already stored, so setting up the main activity requests the service.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(started());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		assertTrue(started());
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle(0);
		assertTrue(started());
		// With nothing to do, none of them starts it; the settings switch does.
		for (String key : new String[] { "show-statusbar-notification", "enable-battery-charged-notifications", "enable-battery-discharged-notifications",
				"enable-device-plugged-to-charger-notification", "enable-device-unplugged-from-charger-notification" }) ApplicationPreferences.putBoolean(app, key, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		assertFalse(started());
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// The key is clicked on the main settings fragment and then on the notification settings
		// fragment; only after both does the service start.
		click((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(MainPreferencesFragment.class.getName()), "show-statusbar-notification");
		click((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(NotificationPreferencesFragment.class.getName()), "show-statusbar-notification");
		assertTrue(started());
		// Without the data policy consent nothing starts it.
		ApplicationPreferences.putBoolean(app, "cookies-consent-obtained", false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		assertFalse(started());
	}

	@Test
	public void stopsItselfWhenAPreferenceChangeLeavesNothingToDo() {
		battery(57, 0, DISCHARGING);
		MainService.startService(app);
		MainService running = run();
		// With one feature off, discharged alerts still keep the service running.
		ApplicationPreferences.putBoolean(app, "show-statusbar-notification", false);
		assertFalse(shadowOf(running).isStoppedBySelf());
		assertNotNull(shown());
		ApplicationPreferences.putBoolean(app, "enable-battery-discharged-notifications", false);
		// Turning off the second feature makes the service stop itself at once, without any looper
		// run.
		assertTrue(shadowOf(running).isStoppedBySelf());
		// The system then destroys it, and the notification goes with it.
		service.destroy();
		service = null;
		assertNull(shown());
	}

	@Test
	public void notificationShowsTheBatteryState() {
		battery(57, 0, DISCHARGING);
		// The unplug event records the time and level that the big text reports as "Unplugged at …
		// with 57% charge".
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		MainService.startService(app);
		MainService running = run();
		// The service runs in the foreground with this notification.
		Notification n = shadowOf(running).getLastForegroundNotification();
		assertEquals("Battery at 57%", title(n));
		assertEquals("57%, Discharging, 30.1 °C, 4.15 V", NotificationCompat.getContentText(n).toString());
		// In the text style, the icon name carries the level.
		assertEquals("ic_stat_battery_text_57", icon());
		assertEquals(NotificationCompat.PRIORITY_MAX, n.priority);
		assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
		// The big text is the summary line, then the unplug line with the charge used (0%), then
		// the start line.
		assertTrue(n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString().matches("57%, Discharging, 30.1 °C, 4.15 V\n\nUnplugged at .* \\(a moment ago\\) with 57% charge. Now 57%: 0% used since then.\n\nStarted .*"));
		assertEquals("BATTERY USAGE", n.actions[0].title.toString());
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals("DISMISS CURRENT ALERT", n.actions[1].title.toString());
	}

	@Test
	public void notificationFollowsStyleChargeAndSettings() {
		// No battery broadcast has been sent, so the state is unknown.
		MainService.startService(app);
		run();
		// Before any battery reading a settings change shows the unknown state.
		ApplicationPreferences.putBoolean(app, "show-battery-statistics-at-notification", false);
		assertEquals("ic_stat_battery_text_unknown", icon());
		assertEquals("The battery state is unknown", NotificationCompat.getContentText(shown()).toString());
		// With statistics turned off, there is no expanded text.
		assertNull(shown().extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT));
		ApplicationPreferences.putString(app, "battery-icon-style", "vertical");
		assertEquals("ic_stat_battery_vertical_unknown", icon());
		battery(57, AC, CHARGING);
		// The vertical charging icon carries no level.
		assertEquals("ic_stat_battery_vertical_charging", icon());
		// The dismiss action is there only while the alert for the current state is on.
		assertEquals(1, shown().actions.length);
		ApplicationPreferences.putString(app, "show-icon-at-status-bar", "while-charging");
		// While charging, the "while-charging" setting keeps the maximum priority.
		assertEquals(NotificationCompat.PRIORITY_MAX, shown().priority);
		ApplicationPreferences.putString(app, "battery-icon-style", "text");
		assertEquals("ic_stat_battery_text_charging_57", icon());
		battery(100, AC, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals("The battery is fully charged", title(shown()));
		assertEquals("100%, Charged, 30.1 °C, 4.15 V", NotificationCompat.getContentText(shown()).toString());
		// With status Full, the priority drops to minimum even though the charger is still plugged
		// in.
		assertEquals(NotificationCompat.PRIORITY_MIN, shown().priority);
		battery(95, 0, DISCHARGING);
		assertEquals("ic_stat_battery_text_95", icon());
		// Discharging at 95% brings the dismiss action back, giving two actions.
		assertEquals(2, shown().actions.length);
		ApplicationPreferences.putString(app, "battery-icon-style", "vertical");
		// The vertical style rounds 95% to the 100 icon, while the text style keeps 95.
		assertEquals("ic_stat_battery_vertical_100", icon());
		ApplicationPreferences.putString(app, "show-icon-at-status-bar", "never");
		ApplicationPreferences.putBoolean(app, "hide-notification-from-secure-lockscreen", true);
		assertEquals(NotificationCompat.PRIORITY_MIN, shown().priority);
		// Hiding from the secure lock screen makes the notification secret.
		assertEquals(Notification.VISIBILITY_SECRET, shown().visibility);
	}

	@Test
	public void notificationRefreshesWhileTheScreenIsOnAndWhenTimesNeedIt() {
		// Turning the estimate off makes the expanded text end with the boot-time line.
		ApplicationPreferences.putBoolean(app, "show-battery-remaining-time-estimation-at-notification", false);
		battery(57, 0, DISCHARGING);
		MainService.startService(app);
		run();
		Notification n = shown();
		assertTrue(n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString().endsWith("(a moment ago)"));
		// The boot time is shown, so it is refreshed each minute after boot.
		idle(125000);
		assertTrue(shown().extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString().endsWith("(2 minutes ago)"));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// With the screen off, the 56% reading is not shown yet.
		battery(56, 0, DISCHARGING);
		assertEquals("Battery at 57%", title(shown()));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Turning the screen on refreshes the notification with the stored reading.
		idle(0);
		assertEquals("Battery at 56%", title(shown()));
		battery(55, 0, DISCHARGING);
		assertEquals("Battery at 55%", title(shown()));
		// With no time shown, nothing is refreshed on a timer after the refresh already due.
		ApplicationPreferences.putBoolean(app, "show-device-boot-time", false);
		// Lets the refresh that is already due run.
		idle(60000);
		n = shown();
		idle(600000);
		// The same object means nothing was posted again in ten minutes.
		assertSame(n, shown());
	}

	@Test
	public void titleEstimatesTheRemainingTimeFromTheObservedRate() {
		battery(52, 0, DISCHARGING);
		MainService.startService(app);
		run();
		idle(600000);
		// One point per 600000 ms is 1% per 10 minutes. From 50% that leaves 500 minutes, about
		// 8.3 hours, shown as "about 8 hours".
		battery(51, 0, DISCHARGING);
		idle(600000);
		battery(50, 0, DISCHARGING);
		assertEquals("Battery at 50%", title(shown()));
		idle(60000);
		// The estimate replaces the level title at the next minute's refresh.
		assertEquals("The battery lasts about 8 hours more", title(shown()));
	}

	@Test
	public void estimateWeighsEachLaterSeriesMore() {
		battery(28, 0, DISCHARGING);
		MainService.startService(app);
		run();
		battery(27, 0, DISCHARGING);
		// The first drop takes 60 s (1% per minute). The second takes 1500 s (1% per 25 minutes),
		// so 25% gives 25 and 625 minutes.
		idle(60000);
		battery(26, 0, DISCHARGING);
		idle(1500000);
		battery(25, 0, DISCHARGING);
		// Refreshed at the next minute, 59.9 s on: 25 and 625 minutes left at the two rates, less
		// that, weighted 1 and 1.0125.
		String before = "The battery lasts until " + DateTimeUtilities.getStringTime(app, System.currentTimeMillis() + 19551901, false);
		idle(60000);
		String after = "The battery lasts until " + DateTimeUtilities.getStringTime(app, System.currentTimeMillis() + 19551901, false);
		assertTrue(title(shown()).equals(before) || title(shown()).equals(after));
	}

	@Test
	public void estimateShowsAClockTimeWithinSixHoursAndDaysBeyond() {
		battery(80, 0, DISCHARGING);
		MainService.startService(app);
		run();
		for (int level = 79; level >= 77; level--) {
			idle(1800000);
			// 1% per 30 minutes leaves 77 × 30 = 2310 minutes, or 38.5 hours. That is beyond six
			// hours, so the estimate is shown in days.
			battery(level, 0, DISCHARGING);
		}
		idle(60000);
		assertEquals("The battery lasts about 1 day more", title(shown()));
		// Plugging in drops what was observed while discharging.
		battery(77, AC, CHARGING);
		idle(60000);
		assertEquals("Battery at 77%", title(shown()));
		// While charging, 1% takes 600000 ms, that is 10 minutes.
		battery(78, AC, CHARGING);
		idle(600000);
		battery(79, AC, CHARGING);
		// 100 − 79.1 = 20.9 points at 600000 ms each gives 12540000 ms. The two bounds bracket the
		// refresh minute.
		long before = System.currentTimeMillis() + (long) ((100 - 79.1) * 600000);
		idle(60000);
		long after = System.currentTimeMillis() + (long) ((100 - 79.1) * 600000);
		assertTrue(title(shown()).equals("Fully charged at " + DateTimeUtilities.getStringTime(app, before, false))
				|| title(shown()).equals("Fully charged at " + DateTimeUtilities.getStringTime(app, after, false)));
	}
}
