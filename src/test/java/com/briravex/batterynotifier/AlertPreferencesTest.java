/*
 * Robolectric tests for the four alert settings screens of PreferencesActivity. checkScreen opens
 * one alert's screen, turns the alert on and works through each setting's dialog via edit. edit
 * cancels a change, asserting nothing was stored, then makes the same change and accepts it. The
 * caller then checks the stored value and the summary. Every start() replaces iActivity, which
 * find and tap act on. Separate tests cover the Pro check on the charged and unplugged switches,
 * and screens on a phone without a vibrator.
 */
package com.briravex.batterynotifier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.briravex.batterynotifier.PreferencesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.preference.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.function.Consumer;

/**
 * The charged, discharged, plugged and unplugged settings screens: every dialog stores its value
 * on Accept and leaves it on Cancel, and the summaries and enabled states follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertPreferencesTest {
	/**
	 * Set by each start(); find and tap act on whatever activity it holds, so it must be assigned
	 * before either is used.
	 */
	private PreferencesActivity iActivity;

	/**
	 * Copied into a new map so that a snapshot taken before a dialog can be compared with equals
	 * against one taken after.
	 */
	private static Map<String, ?> all() {
		return new HashMap<>(ApplicationPreferences.getPreferences(context()).getAll());
	}

	/**
	 * Null when the key is not on the screen, which the no-vibrator test relies on.
	 */
	private Preference find(String pKey) {
		return screen(iActivity).findPreference(pKey);
	}

	private Preference tap(String pKey) {
		return PreferencesTest.tap(iActivity, pKey);
	}

	private static void click(AlertDialog pDialog, int pId) {
		pDialog.findViewById(pId).performClick();
	}

	/**
	 * Progress is not the stored number: on the first-delay dialog progress 4 stores 5, and on the
	 * repeats dialog progress 5 gives 6 alerts.
	 */
	private static void seek(AlertDialog pDialog, int pProgress) {
		((SeekBar) pDialog.findViewById(R.id.seekbar)).setProgress(pProgress);
	}

	/**
	 * Opens the dialog of pKey, changes it and cancels, which must store nothing; then changes it
	 * the same way and accepts. Returns the summary then shown.
	 */
	private String edit(String pKey, Consumer<AlertDialog> pChange) {
		// Taken once, before both passes, so Cancel is checked against the untouched state;
		// accepting first would make that check fail.
		Map<String, ?> before = all();
		for (int button : new int[] { BUTTON_NEGATIVE, BUTTON_POSITIVE }) {
			tap(pKey);
			AlertDialog dialog = dialog();
			pChange.accept(dialog);
			press(dialog, button);
			// After Accept nothing is asserted here; the caller checks the stored value.
			if (button == BUTTON_NEGATIVE) assertEquals(pKey, before, all());
		}
		return find(pKey).getSummary().toString();
	}

	/**
	 * A null pChargersKey skips the charger checks, and pPercent and pRepeats switch the percent
	 * and repeat checks on or off for the screens that have them.
	 */
	private void checkScreen(String pEntry, String pEnableKey, String pChargersKey, String pSoundKey, boolean pPercent, boolean pRepeats) {
		iActivity = start();
		tap(pEntry);
		Preference volume = find(pEntry + "-notification-volume"), pattern = find(pEntry + "-vibration-pattern");
		// The volume and pattern entries stay disabled while the alert is off.
		assertFalse(volume.isEnabled() || pattern.isEnabled());
		tap(pEnableKey);
		assertEquals(true, stored(pEnableKey));
		assertTrue(volume.isEnabled() && pattern.isEnabled());

		if (pChargersKey != null) {
			// AC alone brings the warning about USB until its "don't show again" is ticked.
			assertTrue(edit(pChargersKey, d -> { pick(d, 1); pick(d, 2); }).equalsIgnoreCase("AC charger"));
			assertEquals("ac", stored(pChargersKey));
			assertEquals(context().getString(R.string.monitorized_charger_usb_not_selected_but_ac_warning), ((TextView) dialog().findViewById(R.id.message)).getText().toString());
			// Accepting the warning closes it; opening and accepting the list again brings it
			// back, this time with the box ticked before accepting.
			press(dialog(), BUTTON_POSITIVE);
			tap(pChargersKey);
			press(dialog(), BUTTON_POSITIVE);
			click(dialog(), R.id.not_show_anymore);
			press(dialog(), BUTTON_POSITIVE);
			tap(pChargersKey);
			AlertDialog list = dialog();
			press(list, BUTTON_POSITIVE);
			// With the box ticked, accepting the list opens no further dialog, so the latest
			// dialog is still the list.
			assertSame(list, dialog());
		}
		if (pPercent) {
			// The charged alert's percent has a switch of its own.
			if (find("enable-percent-instead-of-full-charge-stat") != null) tap("enable-percent-instead-of-full-charge-stat");
			assertTrue(edit(pEntry + "-percent", d -> ((NumberPicker) d.findViewById(R.id.value)).setValue(42)).contains(" 42%"));
			assertEquals(42, stored(pEntry + "-percent"));
		}

		// The ringtone picker: cancelled, then silent (stored empty), then a sound.
		Map<String, ?> before = all();
		tap(pSoundKey);
		// The picker intent is kept and reused for the two later results.
		Intent picker = shadowOf(iActivity).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(iActivity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(before, all());
		tap(pSoundKey);
		// A null picked URI means silent: it is stored as an empty string and shown as "Silent".
		shadowOf(iActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
		assertEquals("", stored(pSoundKey));
		assertEquals("Silent", find(pSoundKey).getSummary().toString());
		tap(pSoundKey);
		shadowOf(iActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
		assertEquals("content://media/internal/audio/media/7", stored(pSoundKey));

		// Own volume 3 in the normal profile only; then the system volume.
		String summary = edit(volume.getKey(), d -> { click(d, R.id.check); seek(d, 3); click(d, R.id.system_profile_prioritary); });
		assertEquals(3, stored(volume.getKey()));
		assertEquals("normal", stored(pEnableKey + "-according-to-the-system-profile"));
		assertTrue(summary, summary.matches("Volume 3 of \\d+\\. Plays in these sound modes: Normal"));
		// Unticking the own-volume box switches to the system volume, which disables the
		// silent-all choice.
		tap(volume.getKey());
		click(dialog(), R.id.check);
		assertFalse(dialog().findViewById(R.id.system_profile_silent_all).isEnabled());
		press(dialog(), BUTTON_POSITIVE);
		// The level is kept but negated: 3 is stored as -3.
		assertEquals(-3, stored(volume.getKey()));
		assertEquals("Use the system notification volume. Plays at the system volume, which may be muted, in these sound modes: Normal", volume.getSummary().toString());

		// Never vibrating disables the pattern.
		assertEquals("Never", edit(pEntry + "-vibrate", d -> pick(d, 0)));
		// The pattern entry is enabled only while vibrating is not set to never.
		assertFalse(pattern.isEnabled());
		assertEquals("Always", edit(pEntry + "-vibrate", d -> pick(d, 1)));
		assertTrue(pattern.isEnabled());

		// A pattern that is no list of numbers can be neither accepted nor tried; Try plays the
		// typed one and leaves the dialog open.
		tap(pattern.getKey());
		AlertDialog text = dialog();
		((EditText) text.findViewById(R.id.name_1)).setText("100,x");
		assertFalse(text.getButton(BUTTON_POSITIVE).isEnabled() || text.getButton(BUTTON_NEUTRAL).isEnabled());
		((EditText) text.findViewById(R.id.name_1)).setText("100,200");
		text.getButton(BUTTON_NEUTRAL).performClick();
		// The typed pattern is played with a zero delay in front: "100,200" becomes {0, 100, 200}.
		assertArrayEquals(new long[] { 0, 100, 200 }, shadowOf(context().getSystemService(Vibrator.class)).getPattern());
		assertTrue(text.isShowing());
		press(text, BUTTON_NEGATIVE);
		assertEquals("100,200", edit(pattern.getKey(), d -> ((EditText) d.findViewById(R.id.name_1)).setText("100,200")));

		if (pRepeats) {
			String repeats = pEntry + "-notification-repeats", interval = pEntry + "-notification-repeat-interval";
			// The box with progress 5 stores -6: six alerts, with the sign marking repeat until
			// the cable changes.
			assertTrue(edit(repeats, d -> { click(d, R.id.check); seek(d, 5); }).startsWith("Repeat until "));
			assertEquals(-6, stored(repeats));
			// Unticking keeps the count and drops the sign, giving 6.
			assertEquals("Up to 6 alerts", edit(repeats, d -> click(d, R.id.check)));
			assertEquals("Every 12 minutes", edit(interval, d -> ((NumberPicker) d.findViewById(R.id.value)).setValue(12)));
			assertEquals(12, stored(interval));
		}
	}

	@Test
	public void chargedScreen() throws Exception {
		// The charged alert's switch needs Pro, so payment comes first.
		PreferencesTest.pay();
		checkScreen("battery-charged", "enable-battery-charged-notifications", "monitorized-chargers", "battery-charged-sound", true, true);
		// The first delay: "no delay" keeps the minutes, negated.
		String delay = "battery-charged-notification-delay-first-notification";
		// Progress 4 stores 5 minutes; the next pass keeps the 5 but negates it.
		assertEquals("The first alert comes 5 minutes later", edit(delay, d -> { click(d, R.id.check); seek(d, 4); }));
		assertEquals(5, stored(delay));
		assertEquals("The first alert comes at once", edit(delay, d -> click(d, R.id.check)));
		assertEquals(-5, stored(delay));
	}

	@Test
	public void dischargedScreen() {
		// Stored as off first so that checkScreen finds the alert disabled and its tap turns it
		// on.
		ApplicationPreferences.putBoolean(context(), "enable-battery-discharged-notifications", false);
		checkScreen("battery-discharged", "enable-battery-discharged-notifications", null, "battery-discharged-sound", true, true);
	}

	@Test
	public void pluggedScreen() {
		checkScreen("device-plugged-to-charger", "enable-device-plugged-to-charger-notification", "device-plugged-to-charger-monitorized-chargers", "device-plugged-to-charged-sound", false, false);
	}

	@Test
	public void unpluggedScreen() throws Exception {
		PreferencesTest.pay();
		checkScreen("device-unplugged-from-charger", "enable-device-unplugged-from-charger-notification", "device-unplugged-from-charger-monitorized-chargers", "device-unplugged-from-charged-sound", false, false);
	}

	@Test
	public void enablingChargedOrUnpluggedAlertNeedsPro() {
		for (String entry : new String[] { "battery-charged", "device-unplugged-from-charger" }) {
			String key = entry.equals("battery-charged") ? "enable-battery-charged-notifications" : "enable-device-unplugged-from-charger-notification";
			iActivity = start();
			tap(entry);
			// The tap returns the switch itself, so its checked state can be read after the Pro
			// dialog.
			CheckBoxPreference alert = (CheckBoxPreference) tap(key);
			AlertDialog pro = dialog();
			assertEquals("This function is part of the Pro version.", ((TextView) pro.findViewById(R.id.message)).getText().toString());
			// Buy goes to the billing stand-in, which answers unpaid.
			press(pro, BUTTON_POSITIVE);
			// The purchase does not go through, so the switch stays unticked and false is stored.
			assertFalse(Main.getInstance().hasPayedFor() || alert.isChecked());
			assertEquals(false, stored(key));
		}
	}

	@Test
	public void screensOpenWithoutTheVibrationEntriesOnAPhoneWithoutVibrator() {
		// Without a vibrator the vibrate and pattern entries are left off every screen, while the
		// volume entry stays.
		shadowOf(context().getSystemService(Vibrator.class)).setHasVibrator(false);
		for (String entry : new String[] { "battery-charged", "battery-discharged", "device-plugged-to-charger", "device-unplugged-from-charger" }) {
			iActivity = start();
			tap(entry);
			assertTrue(find(entry + "-vibrate") == null && find(entry + "-vibration-pattern") == null && find(entry + "-notification-volume") != null);
		}
	}
}
