/*
 * Builds the sticky battery broadcast from the system properties and starts MainActivity; when the
 * data policy page opens first, the test accepts it and brings the main screen back. It then runs
 * the MainService that the activity started, prints the badge, the list rows and the foreground
 * notification, and lets the main looper run 750 ms before drawing the window into the PNG file.
 * The assertions come last, so the printout and the screenshot exist even when a check fails.
 */
package com.briravex.batterynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone would, with the battery state given by the system properties level,
 * charger (ac, usb, wireless or none), temperature (°C) and voltage (V): prints what the main screen
 * and the status-bar notification show and saves the main screen as the PNG file named by screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startShowsTheGivenBatteryState() throws Exception {
		// A level that isn't a whole number throws NumberFormatException before anything starts.
		int level = Integer.parseInt(System.getProperty("level", "85"));
		String charger = System.getProperty("charger", "ac");
		// Any charger name other than ac, usb or wireless gives 0, meaning unplugged.
		int plugged = charger.equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC : charger.equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB : charger.equals("wireless") ? BatteryManager.BATTERY_PLUGGED_WIRELESS : 0;
		Application application = RuntimeEnvironment.getApplication();
		application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_STATUS, (level == 100) ? BatteryManager.BATTERY_STATUS_FULL : (plugged != 0) ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, Math.round(Float.parseFloat(System.getProperty("temperature", "30.1")) * 10))
				.putExtra(BatteryManager.EXTRA_VOLTAGE, Math.round(Float.parseFloat(System.getProperty("voltage", "4.15")) * 1000))
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// On a first start the data policy comes first; the user accepts it.
		Intent policy = shadowOf(main.get()).getNextStartedActivity();
		// Nothing started gives null; only an HtmlActivity is taken for the policy page.
		if ((policy != null) && HtmlActivity.class.getName().equals(policy.getComponent().getClassName())) {
			// Paused and stopped first, so the return goes through restart, start and resume as a
			// real return does.
			main.pause().stop();
			Robolectric.buildActivity(HtmlActivity.class, policy).setup().get().findViewById(R.id.accept_button).performClick();
			main.restart().start().resume();
		}
		Intent started = shadowOf(application).getNextStartedService();
		// Built from the intent the activity started, so the service sees the same request.
		MainService service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
		// Runs the updates the service and activity posted, so the screen and notification show
		// the broadcast state.
		shadowOf(Looper.getMainLooper()).idle();

		TextView badge = main.get().findViewById(R.id.battery_level);
		System.out.println("Main screen: " + badge.getText());
		ListView list = main.get().findViewById(R.id.list);
		StringBuilder rows = new StringBuilder();
		// Rows are also gathered as "name: value" lines to serve as the failure message of the
		// charging check.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.name)).getText()).append(": ").append(((TextView) row.findViewById(R.id.value)).getText()).append('\n');
			System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText() + ": " + ((TextView) row.findViewById(R.id.value)).getText());
		}
		// The shadow keeps the notification the service last passed to startForeground.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		System.out.println("Notification: " + NotificationCompat.getContentTitle(notification) + " | " + NotificationCompat.getContentText(notification)
				+ " | icon " + application.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
		System.out.println("  " + notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT));

		// Lets the slideshow's fade end in the blink's visible phase.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
		View screen = main.get().getWindow().getDecorView();
		// Sized to the decor view; the PNG format ignores the quality argument of 100.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// try-with-resources closes the file; a missing directory makes the stream constructor
		// throw FileNotFoundException.
		try (FileOutputStream file = new FileOutputStream(System.getProperty("screenshot", "target/main-screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}

		assertEquals(level + "%", badge.getText().toString());
		assertTrue(NotificationCompat.getContentTitle(notification).toString().contains(level + "%"));
		assertTrue(NotificationCompat.getContentText(notification).toString().startsWith(level + "%"));
		// Only checked with a charger, where the rows must show a charging state.
		if (plugged != 0) assertTrue(rows.toString(), rows.toString().contains("Charging"));
	}
}
