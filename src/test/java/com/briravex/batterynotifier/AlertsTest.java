package com.briravex.batterynotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.WearableConnectionChecker;

import java.time.Duration;
import java.util.Collections;

/**
 * Drives the alerts of MainService as the phone would: battery and power broadcasts from the
 * system, alarms fired when they are due, and the clock moved on in between.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");
	private final Application iApp = RuntimeEnvironment.getApplication();
	private final AudioManager iAudio = (AudioManager) iApp.getSystemService(Context.AUDIO_SERVICE);
	private final ShadowAlarmManager iAlarms = shadowOf((AlarmManager) iApp.getSystemService(Context.ALARM_SERVICE));
	private ServiceController<MainService> iService;
	private ActivityController<MainActivity> iMain;
	private int iPlugged = 0;

	@Before
	public void setUp() {
		// Just after boot, the data policy is accepted and every alert plays the stored sound.
		ApplicationPreferences.putBoolean(iApp, "cookies-consent-obtained", true);
		for (String key : new String[] { "battery-charged-sound", "battery-discharged-sound", "device-plugged-to-charged-sound", "device-unplugged-from-charged-sound" })
			ApplicationPreferences.putString(iApp, key, SOUND.toString());
		iAudio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
	}

	@After
	public void tearDown() throws Exception {
		if (iMain != null) iMain.pause().stop().destroy();
		if (iService != null) iService.destroy();
		WearableNotificationSenderTest.awaitChecks();
	}

	private static void idle(Duration pTime) {
		shadowOf(Looper.getMainLooper()).idleFor(pTime);
	}

	/**
	 * Sends the battery state as the system does, with the power broadcast first when the cable
	 * changes.
	 */
	private void battery(int pLevel, int pPlugged) {
		if ((iPlugged == 0) != (pPlugged == 0)) iApp.sendBroadcast(new Intent((pPlugged != 0) ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED).setPackage(iApp.getPackageName()));
		iPlugged = pPlugged;
		iApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, pLevel).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, pPlugged).putExtra(BatteryManager.EXTRA_STATUS, (pPlugged == 0) ? BatteryManager.BATTERY_STATUS_DISCHARGING
						: (pLevel == 100) ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING));
		idle(Duration.ZERO);
	}

	private MainService start(int pLevel, int pPlugged) {
		battery(pLevel, pPlugged);
		iService = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		idle(Duration.ZERO);
		return iService.get();
	}

	/**
	 * The sound MainService asked MediaPlayerService to play since the last call, or null.
	 */
	private Intent played() {
		Intent played = null, intent;
		while ((intent = shadowOf(iApp).getNextStartedService()) != null)
			if (MediaPlayerService.class.getName().equals(intent.getComponent().getClassName())) played = intent;
		return played;
	}

	private long[] vibrated() {
		Vibrator vibrator = (Vibrator) iApp.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = shadowOf(vibrator).isVibrating() ? shadowOf(vibrator).getPattern() : null;
		vibrator.cancel();
		return pattern;
	}

	/**
	 * Moves the clock to the next alarm and fires it as AlarmManager does: its explicit intent goes
	 * to the named receiver alone. Returns the alarm's delay.
	 */
	private long fireAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = iAlarms.getNextScheduledAlarm();
		long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		idle(Duration.ofMillis(delay));
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(EnhancedAlarmsReceiver.class.getName(), intent.getComponent().getClassName());
		new EnhancedAlarmsReceiver().onReceive(iApp, intent);
		idle(Duration.ZERO);
		return delay;
	}

	private static int wearableChecks() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(WearableConnectionChecker.class.getName())) if (item.msg.startsWith("Trying")) count++;
		return count;
	}

	private static int alarmVolume(AudioManager pAudio, int pVolume) {
		return pVolume * pAudio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / pAudio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	}

	@Test
	public void chargedAlertWaitsThenRepeatsByAlarmUpToTheCount() throws Exception {
		// The switch is behind the pro check; its stored preference is what the gate guards.
		ApplicationPreferences.putBoolean(iApp, "enable-battery-charged-notifications", true);
		ApplicationPreferences.putString(iApp, "battery-charged-vibrate", "always");
		ApplicationPreferences.putInteger(iApp, "battery-charged-notification-delay-first-notification", 2);
		ApplicationPreferences.putInteger(iApp, "battery-charged-notification-repeats", 2);
		start(100, BatteryManager.BATTERY_PLUGGED_AC);
		assertNull(played());
		assertNull(vibrated());
		int checks = wearableChecks();
		assertEquals(2 * 60000, fireAlarm());
		// The alert goes to the watches as well.
		assertEquals(checks + 1, wearableChecks());
		Intent played = played();
		assertEquals(SOUND, played.getData());
		// The system volume is chosen by default: the notification volume, on the alarm stream.
		assertEquals(AudioManager.STREAM_ALARM, played.getIntExtra("stream", -1));
		assertEquals(alarmVolume(iAudio, 5), played.getIntExtra("volume", -2));
		assertArrayEquals(new long[] { 0, 500, 250, 500 }, vibrated());
		assertEquals(5 * 60000, fireAlarm());
		assertEquals(SOUND, played().getData());
		// The count is reached: the last alarm plays nothing and schedules no other.
		fireAlarm();
		assertNull(played());
		assertTrue(iAlarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void repeatingUntilUnpluggedAndUnpluggingEndsTheSeriesAndItsSound() throws Exception {
		ApplicationPreferences.putBoolean(iApp, "enable-battery-charged-notifications", true);
		// One repeat, until unplugged: the count no longer ends the series.
		ApplicationPreferences.putInteger(iApp, "battery-charged-notification-repeats", -1);
		start(100, BatteryManager.BATTERY_PLUGGED_USB);
		assertEquals(SOUND, played().getData());
		fireAlarm();
		assertEquals(SOUND, played().getData());
		assertEquals(1, iAlarms.getScheduledAlarms().size());
		battery(100, 0);
		assertEquals(MediaPlayerService.class.getName(), shadowOf(iApp).getNextStoppedService().getComponent().getClassName());
		assertTrue(iAlarms.getScheduledAlarms().isEmpty());
		assertNull(played());
	}

	@Test
	public void chargedRulesPercentChargerSilentSoundAndVibrationMode() throws Exception {
		ApplicationPreferences.putBoolean(iApp, "enable-battery-charged-notifications", true);
		ApplicationPreferences.putBoolean(iApp, "enable-percent-instead-of-full-charge-stat", true);
		ApplicationPreferences.putInteger(iApp, "battery-charged-percent", 80);
		ApplicationPreferences.putString(iApp, "monitorized-chargers", "ac");
		ApplicationPreferences.putString(iApp, "battery-charged-sound", "");
		iAudio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		start(79, BatteryManager.BATTERY_PLUGGED_AC);
		assertTrue(iAlarms.getScheduledAlarms().isEmpty());
		// At the percent: an alert with no sound, and no vibration as the ringer is silent.
		battery(80, BatteryManager.BATTERY_PLUGGED_AC);
		assertNull(played());
		assertNull(vibrated());
		assertEquals(1, iAlarms.getScheduledAlarms().size());
		iAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		fireAlarm();
		assertArrayEquals(new long[] { 0, 500, 250, 500 }, vibrated());
		// A charger that is not accepted gives no alert.
		battery(81, 0);
		battery(90, BatteryManager.BATTERY_PLUGGED_USB);
		assertNull(vibrated());
		assertTrue(iAlarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void dischargedAlertRepeatsUntilPlugged() throws Exception {
		ApplicationPreferences.putInteger(iApp, "battery-discharged-percent", 20);
		start(21, 0);
		assertNull(played());
		// The first alert plays at once, even just after boot.
		battery(20, 0);
		assertEquals(SOUND, played().getData());
		assertArrayEquals(new long[] { 0, 250, 250, 250, 250, 250 }, vibrated());
		assertEquals(10 * 60000, fireAlarm());
		assertEquals(SOUND, played().getData());
		battery(20, BatteryManager.BATTERY_PLUGGED_AC);
		assertTrue(iAlarms.getScheduledAlarms().isEmpty());
		assertNull(played());
	}

	@Test
	public void pluggedAndUnpluggedAlertsFollowTheirChargers() throws Exception {
		ApplicationPreferences.putBoolean(iApp, "enable-device-plugged-to-charger-notification", true);
		// The unplugged switch is behind the pro check; its stored preference is what it guards.
		ApplicationPreferences.putBoolean(iApp, "enable-device-unplugged-from-charger-notification", true);
		ApplicationPreferences.putString(iApp, "device-plugged-to-charger-monitorized-chargers", "ac");
		ApplicationPreferences.putString(iApp, "device-unplugged-from-charger-monitorized-chargers", "usb");
		ApplicationPreferences.putString(iApp, "device-unplugged-from-charger-vibrate", "always");
		start(50, 0);
		assertNull(played());
		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(SOUND, played().getData());
		// Unplugged from AC: the unplugged alert does not accept it.
		battery(51, 0);
		assertNull(played());
		battery(51, BatteryManager.BATTERY_PLUGGED_USB);
		assertNull(played());
		battery(52, 0);
		assertEquals(SOUND, played().getData());
		assertArrayEquals(new long[] { 0, 200, 100, 200 }, vibrated());
	}

	@Test
	public void systemProfilesDecideTheSoundAndItsVolume() throws Exception {
		ApplicationPreferences.putBoolean(iApp, "enable-device-plugged-to-charger-notification", true);
		ApplicationPreferences.putInteger(iApp, "device-plugged-to-charger-notification-volume", 3);
		start(50, 0);
		// Priority only is an accepted profile; the alert's own volume is used.
		Settings.Global.putInt(iApp.getContentResolver(), "zen_mode", 1);
		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		Intent played = played();
		assertEquals(AudioManager.STREAM_ALARM, played.getIntExtra("stream", -1));
		assertEquals(alarmVolume(iAudio, 3), played.getIntExtra("volume", -2));
		// Total silence is not.
		Settings.Global.putInt(iApp.getContentResolver(), "zen_mode", 2);
		battery(50, 0);
		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		assertNull(played());
	}

	private Notification.Action dismissAction() {
		Notification notification = shadowOf((NotificationManager) iApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		for (Notification.Action action : notification.actions)
			if (iApp.getString(R.string.dismiss_current_alert).toUpperCase().equals(action.title.toString())) return action;
		return null;
	}

	@Test
	public void dismissFromTheNotificationSilencesTheAlertUntilTheCableChanges() throws Exception {
		ApplicationPreferences.putBoolean(iApp, "enable-battery-charged-notifications", true);
		start(100, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(SOUND, played().getData());
		dismissAction().actionIntent.send();
		idle(Duration.ZERO);
		assertEquals(MediaPlayerService.class.getName(), shadowOf(iApp).getNextStoppedService().getComponent().getClassName());
		assertNull(dismissAction());
		fireAlarm();
		assertNull(played());
		assertTrue(iAlarms.getScheduledAlarms().isEmpty());
		// Unplugged, the discharged alert applies (it is on by default), so the action is back.
		battery(99, 0);
		assertTrue(dismissAction() != null);
	}

	/**
	 * The main menu's item, from the app's action bar where AppCompat puts the menu.
	 */
	private static MenuItem dismissItem(ActivityController<MainActivity> pMain) {
		idle(Duration.ZERO);
		return ((Toolbar) pMain.get().findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.dismiss_current_alert);
	}

	@Test
	public void dismissFromTheMainMenu() {
		start(10, 0);
		assertEquals(SOUND, played().getData());
		// The system lists MainService as running.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(iApp, MainService.class);
		shadowOf((ActivityManager) iApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		ActivityController<MainActivity> main = iMain = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(dismissItem(main).isVisible());
		main.get().onOptionsItemSelected(dismissItem(main));
		assertFalse(dismissItem(main).isVisible());
		assertNull(dismissAction());
		// Plugged, no alert applies (the charged one is off); unplugged again, the discharged one does.
		battery(10, BatteryManager.BATTERY_PLUGGED_AC);
		assertFalse(dismissItem(main).isVisible());
		battery(10, 0);
		assertTrue(dismissItem(main).isVisible());
	}
}
