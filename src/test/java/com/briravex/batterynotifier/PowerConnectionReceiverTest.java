/*
 * Sends battery and power broadcasts to the app and reads back the text
 * PowerConnectionReceiver.getLastEventsDescription builds from the stored cable, boot and shutdown
 * events, plus the refresh delay getNextEventDelay derives from them. send first replaces the
 * sticky battery broadcast so the receiver reads the given level as the charge at the event, then
 * idles the main looper so the receivers run. history asks with a current level of 45 and the
 * header "Now", so each percentage difference in the expected text is measured against 45. The
 * last test checks the call state PhoneCallStateChangedReceiver keeps from phone-state, shutdown
 * and boot broadcasts.
 */
package com.briravex.batterynotifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PowerConnectionReceiverTest {
	final Application app = RuntimeEnvironment.getApplication();

	void send(String action, int level) {
		// Sticky so that a receiver asking for the current battery state gets this one; a scale of
		// 100 makes the level the percentage.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String history() {
		// 45 is the current charge: a plug at 40 reads "5% charged since then", an unplug at 50
		// "5% used since then".
		return PowerConnectionReceiver.getLastEventsDescription(app, 45, "Now");
	}

	@Test
	public void plugAndUnplugAreRecordedAndBroadcast() {
		send(Intent.ACTION_POWER_CONNECTED, 40);
		// The app's last broadcast is the cable broadcast the receiver sent for the plug.
		Intent cable = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(PowerConnectionReceiver.ACTION_CABLE_CONNECTED_OR_DISCONNECTED, cable.getAction());
		assertTrue(cable.getBooleanExtra(PowerConnectionReceiver.EXTRA_CABLE_CONNECTED, false));
		assertTrue(history(), history().matches("Now\n\nPlugged in at .* \\(a moment ago\\) with 40% charge. Now 45%: 5% charged since then.\n\nStarted .*\\)"));
		// Moves the clock 61 minutes, so the boot time at the end of the text reads "1 hour and 1
		// minute ago".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		send(Intent.ACTION_POWER_DISCONNECTED, 50);
		assertTrue(history(), history().startsWith("Now\n\nUnplugged at "));
		assertTrue(history(), history().contains("with 50% charge. Now 45%: 5% used since then.\n\nStarted "));
		assertTrue(history(), history().endsWith("(1 hour and 1 minute ago)"));
		// Without the boot time the Started paragraph goes and the text ends after the unplug
		// sentence.
		ApplicationPreferences.putBoolean(app, "show-device-boot-time", false);
		assertTrue(history(), history().matches("Now\n\nUnplugged at [^\n]*\\."));
		// The next refresh is due a whole minute after the cable event.
		assertEquals(60000, PowerConnectionReceiver.getNextEventDelay(app, 60000));
		// With the plug and unplug time also off only the header is left, and with nothing to
		// refresh the delay is Long.MAX_VALUE.
		ApplicationPreferences.putBoolean(app, "show-device-plug-unplug-time", false);
		assertEquals("Now", history());
		assertEquals(Long.MAX_VALUE, PowerConnectionReceiver.getNextEventDelay(app, 60000));
	}

	@Test
	public void bootShutdownAndPackageUpdate() {
		send(Intent.ACTION_POWER_CONNECTED, 40);
		// A boot after the plug replaces the plug entry: started at 60%, now 45%, so a 15%
		// difference.
		send(Intent.ACTION_BOOT_COMPLETED, 60);
		assertTrue(history(), history().matches("Now\n\nStarted .* with 60% charge. Now 45%: 15% difference since then."));
		send(Intent.ACTION_POWER_CONNECTED, 40);
		// Shutdown clears the stored events, so only the header remains and no refresh is due.
		send(Intent.ACTION_SHUTDOWN, 40);
		assertEquals("Now", history());
		assertEquals(Long.MAX_VALUE, PowerConnectionReceiver.getNextEventDelay(app, 60000));
		// Cable data stored before versions were kept has no usable time.
		app.getSharedPreferences("power-connection", Context.MODE_PRIVATE).edit().clear().putLong("last-cable-event-time", 1000).commit();
		send(Intent.ACTION_MY_PACKAGE_REPLACED, 40);
		assertTrue(history(), history().matches("Now\n\nStarted [^\n]*\\)"));
		send(Intent.ACTION_POWER_CONNECTED, 40);
		// After a real plug is stored, a package update keeps the plug entry.
		send(Intent.ACTION_MY_PACKAGE_REPLACED, 40);
		assertTrue(history(), history().startsWith("Now\n\nPlugged in at "));
	}

	@Test
	public void phoneStateIsKept() {
		// Before any phone-state broadcast no state is kept, which reads as idle.
		assertTrue(PhoneCallStateChangedReceiver.isPhoneIdle(app));
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PhoneCallStateChangedReceiver.isPhoneIdle(app));
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PhoneCallStateChangedReceiver.isPhoneIdle(app));
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PhoneCallStateChangedReceiver.isPhoneIdle(app));
		// Shutdown and boot forget the state: unknown counts as idle.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PhoneCallStateChangedReceiver.isPhoneIdle(app));
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		// Both broadcasts go out before a single idle and are handled in order, so the boot clears
		// the ringing state just stored.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PhoneCallStateChangedReceiver.isPhoneIdle(app));
	}
}
