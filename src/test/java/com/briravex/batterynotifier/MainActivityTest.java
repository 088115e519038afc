/*
 * Drives MainActivity through its lifecycle under Robolectric and checks what it shows, starts and
 * stops in response to faked battery broadcasts, preferences, installed packages and running
 * services. Helpers post sticky ACTION_BATTERY_CHANGED intents, read back the level badge, the
 * detail rows, the slideshow image and the action-bar menu, and run the main looper so that posted
 * work finishes before each assertion. Most tests store the data-policy consent before setup.
 * Without it, the activity opens HtmlActivity first. Started activities and services are read from
 * Robolectric's queues, and each read consumes one entry.
 */
package com.briravex.batterynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The application shared by all helpers; preferences written through it are read by the
	 * activity and by the service.
	 */
	private final Application iApplication = RuntimeEnvironment.getApplication();

	/**
	 * Advances the main looper's fake clock by pMillis and runs everything that falls due; idle(0)
	 * runs only work that is already due.
	 */
	private static void idle(long pMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
	}

	/**
	 * Scale 100 makes pLevel a percentage. Temperature 301 is in tenths of a degree, so it shows
	 * as 30.1 °C, or 86.2 °F (30.1 × 9 / 5 + 32 = 86.18). Voltage 4150 mV shows as 4.15 V. Because
	 * the broadcast is sticky, an activity set up afterwards still receives it.
	 */
	private void battery(int pLevel, int pPlugged, int pStatus, int pHealth) {
		iApplication.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, pLevel).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, pPlugged).putExtra(BatteryManager.EXTRA_STATUS, pStatus)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 301).putExtra(BatteryManager.EXTRA_VOLTAGE, 4150)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_HEALTH, pHealth));
		// Delivers the broadcast to already-registered receivers before the caller asserts
		// anything.
		idle(0);
	}

	private ActivityController<MainActivity> start(boolean pConsent) {
		// Storing the consent before setup stops the activity from opening the data-policy screen.
		if (pConsent) ApplicationPreferences.putBoolean(iApplication, "cookies-consent-obtained", true);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Returns the level text plus the resource entry name of its background, for example "10%
	 * ic_btn_red".
	 */
	private static String badge(Activity pActivity) {
		TextView level = pActivity.findViewById(R.id.battery_level);
		// getCreatedFromResId is the shadow's record of which resource the drawable was loaded
		// from.
		return level.getText() + " " + pActivity.getResources().getResourceEntryName(shadowOf(level.getBackground()).getCreatedFromResId());
	}

	private static Map<String, String> rows(Activity pActivity) {
		ListView list = pActivity.findViewById(R.id.list);
		// The map is insertion-ordered, so comparing its toString also checks the row order.
		Map<String, String> rows = new LinkedHashMap<String, String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row on each call.
			View row = list.getAdapter().getView(i, null, list);
			rows.put(((TextView) row.findViewById(R.id.name)).getText().toString(), ((TextView) row.findViewById(R.id.value)).getText().toString());
		}
		return rows;
	}

	/** Whether the level text was transparent at some step of pSteps half-second steps. */
	private static boolean blinks(Activity pActivity, int pSteps) {
		boolean hidden = false;
		// The loop's increment runs idle(500) after each check, so four steps sample at 0, 500,
		// 1000 and 1500 ms. A text colour of 0 is fully transparent.
		for (int i = 0; i < pSteps; i++, idle(500)) hidden |= ((TextView) pActivity.findViewById(R.id.battery_level)).getCurrentTextColor() == 0;
		return hidden;
	}

	/**
	 * Robolectric's ViewAnimator shadow keeps its own displayed index, so ImageSwitcher.getNextView,
	 * which receives each new image, is always child 1 here.
	 */
	private static String image(Activity pActivity) {
		ImageView view = (ImageView) ((ImageSwitcher) pActivity.findViewById(R.id.image_switcher)).getChildAt(1);
		return pActivity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The menu the user sees is the action bar's: MainActivity's onCreateOptionsMenu does not call
	 * the platform's, which Robolectric's getOptionsMenu records.
	 */
	private static Menu menu(Activity pActivity) {
		// Runs any pending menu rebuild posted to the looper, so that item visibility is current.
		idle(0);
		return ((Toolbar) pActivity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
	}

	private static void select(Activity pActivity, int pItem) {
		// Calls the handler directly with the item taken from the visible menu, instead of
		// clicking it.
		pActivity.onOptionsItemSelected(menu(pActivity).findItem(pItem));
		idle(0);
	}

	private static String startedActivity(Activity pActivity) {
		Intent intent = shadowOf(pActivity).getNextStartedActivity();
		// Returns the class name for explicit intents and "action data" for implicit ones, or null
		// when nothing was started.
		return (intent == null) ? null : (intent.getComponent() != null) ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
	}

	private boolean serviceStarted() {
		Intent intent = shadowOf(iApplication).getNextStartedService();
		// False when the queue is empty or when the next started service is a different one.
		return (intent != null) && MainService.class.getName().equals(intent.getComponent().getClassName());
	}

	@Test
	public void acceptingTheDataPolicyStoresTheConsentAndStartsTheService() {
		ActivityController<MainActivity> main = start(false);
		// Without consent, setup starts HtmlActivity. Its intent is reused to build that activity,
		// so the extras match.
		Intent policy = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), policy.getComponent().getClassName());
		assertFalse(serviceStarted());
		// Pausing and stopping models the main screen being covered by the policy screen.
		main.pause().stop();
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, policy).setup().get();
		assertEquals(View.VISIBLE, html.findViewById(R.id.buttons).getVisibility());
		html.findViewById(R.id.accept_button).performClick();
		// Accepting finishes the policy screen and stores the consent; with default preferences,
		// the service then needs to run.
		assertTrue(html.isFinishing() && AdsUtilities.isCookiesConsentObtained(iApplication) && MainService.needsToBeRun(iApplication));
		// Restarting runs onStart and onResume again. With consent now stored, the service starts
		// and no second policy screen opens.
		main.restart().start().resume();
		assertTrue(serviceStarted());
		assertNull(startedActivity(main.get()));
	}

	@Test
	public void cancellingTheDataPolicyTerminatesAndALaterStartAsksAgain() {
		// Two rounds check that the terminated state resets between starts.
		for (int i = 0; i < 2; i++) {
			ActivityController<MainActivity> main = start(false);
			Intent policy = shadowOf(main.get()).getNextStartedActivity();
			assertEquals(HtmlActivity.class.getName(), policy.getComponent().getClassName());
			main.pause().stop();
			ActivityController<HtmlActivity> html = Robolectric.buildActivity(HtmlActivity.class, policy).setup();
			// The cancel button the first time, back on the policy's first page the second time.
			if (i == 0) html.get().findViewById(R.id.cancel_button).performClick();
			else html.get().onBackPressed();
			// Either way of declining finishes both activities and marks the application
			// terminated.
			assertTrue(html.get().isFinishing() && main.get().isFinishing() && Main.getInstance().terminated());
			assertFalse(AdsUtilities.isCookiesConsentObtained(iApplication));
			assertFalse(serviceStarted());
			html.pause().stop().destroy();
			main.destroy();
			// Once both activities are destroyed, the flag reads false again, so the second round
			// starts fresh.
			assertFalse(Main.getInstance().terminated());
		}
	}

	@Test
	public void theMainScreenShowsEachBatteryBroadcast() {
		// Sent before setup; the broadcast is sticky, so the new activity reads it when it
		// registers.
		battery(10, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		ApplicationPreferences.Temperature.setTemperatureFormat(iApplication, ApplicationPreferences.TEMPERATURE_FORMAT_FAHRENHEIT);
		MainActivity main = start(true).get();
		// At 10%, below the low limit, the badge is red.
		assertEquals("10% ic_btn_red", badge(main));
		assertEquals("{Status=Charging, Temperature=86.2 °F, Technology=Li-ion, Voltage=4.15 V, Charger=AC charger, Health=Good}", rows(main).toString());
		// A low level while charging makes the level text blink between transparent and visible.
		assertTrue(blinks(main, 4));
		battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		assertEquals("50% ic_btn_blue", badge(main));
		// Unplugged and with unknown health, the Charger and Health rows are left out.
		assertEquals("{Status=Discharging, Temperature=86.2 °F, Technology=Li-ion, Voltage=4.15 V}", rows(main).toString());
		assertFalse(blinks(main, 4));
		battery(100, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_OVERHEAT);
		assertEquals("100% ic_btn_green", badge(main));
		assertEquals("{Status=Charged, Temperature=86.2 °F, Technology=Li-ion, Voltage=4.15 V, Charger=USB, Health=Overheated}", rows(main).toString());
		assertFalse(blinks(main, 4));
		// Once blinking stops, the text is left white rather than transparent.
		assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.battery_level)).getCurrentTextColor());
	}

	@Test
	public void theBadgeColourChangesAtTheLimitsFromResources() {
		MainActivity main = start(true).get();
		// Comparing the defaults with the resource strings keeps the badge limits and the
		// resources in step.
		int low = ApplicationPreferences.BATTERY_LOW_LIMIT_DEFAULT, charged = ApplicationPreferences.BATTERY_CHARGED_LIMIT_DEFAULT;
		assertEquals(Integer.parseInt(main.getString(R.string.battery_low_limit_default)), low);
		assertEquals(Integer.parseInt(main.getString(R.string.battery_charged_limit_default)), charged);
		// At the low limit and at the charged limit the badge is blue, so both limits fall in the
		// middle band. Red is only below the low limit and green only above the charged limit.
		int[] levels = { low - 1, low, charged, charged + 1 };
		String[] badges = { "ic_btn_red", "ic_btn_blue", "ic_btn_blue", "ic_btn_green" };
		for (int i = 0; i < levels.length; i++) {
			battery(levels[i], 0, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
			assertEquals(levels[i] + "% " + badges[i], badge(main));
		}
	}

	@Test
	public void withNoBatteryStateTheScreenShowsAQuestionMark() {
		MainActivity main = start(true).get();
		// No sticky battery intent exists in a fresh run, so the level is "?" with a red badge.
		assertEquals("? ic_btn_red", badge(main));
		assertEquals("{Status=Unknown}", rows(main).toString());
	}

	@Test
	public void theSlideshowChangesEveryFiveSecondsWhileAnimationsAreOn() {
		MainActivity main = start(true).get();
		assertEquals("image_1", image(main));
		// At 4.9 s the first image is still showing.
		idle(4900);
		assertEquals("image_1", image(main));
		String images = "";
		// Samples at 4.9, 9.9 and 14.9 s, one after each five-second switch. After a further 5 s
		// (19.9 s) the cycle returns to image_1.
		for (int i = 0; i < 3; i++, idle(5000)) images += image(main) + " ";
		assertEquals("image_1 image_2 image_3 ", images);
		assertEquals("image_1", image(main));
	}

	@Test
	public void withAnimationsOffTheFirstImageStays() {
		ApplicationPreferences.putBoolean(iApplication, "show-animations", false);
		MainActivity main = start(true).get();
		idle(20000);
		assertEquals("image_1", image(main));
	}

	@Test
	public void settingsOpenAtOnceAndTheirResultStartsOrStopsTheService() {
		MainActivity main = start(true).get();
		// The first round turns features off and the second turns them on.
		for (boolean on : new boolean[] { false, true }) {
			// Clears the queue so serviceStarted sees only this round's start.
			shadowOf(iApplication).clearStartedServices();
			select(main, R.id.settings);
			ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(PreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());
			ActivityController<PreferencesActivity> preferences = Robolectric.buildActivity(PreferencesActivity.class, settings.intent).setup();
			// With the status-bar notification and discharged alerts both off, the other defaults
			// leave the service nothing to do, so it is stopped.
			ApplicationPreferences.putBoolean(main, "show-statusbar-notification", on);
			ApplicationPreferences.putBoolean(main, "enable-battery-discharged-notifications", false);
			preferences.get().finish();
			// Hands the finished settings screen's result code and intent to the main activity's
			// result handler.
			shadowOf(main).receiveResult(settings.intent, shadowOf(preferences.get()).getResultCode(), shadowOf(preferences.get()).getResultIntent());
			assertEquals(on, serviceStarted());
			assertEquals(! on, shadowOf(iApplication).getNextStoppedService() != null);
			preferences.pause().stop().destroy();
		}
	}

	@Test
	public void batteryUsageStartsThePowerUsageScreenOrOnlyLogs() {
		MainActivity main = start(true).get();
		select(main, R.id.battery_usage_statistics);
		// The intent is implicit and carries no data, hence the " null" suffix.
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY + " null", startedActivity(main));
		// With nothing to handle it, starting fails; the failure is only logged.
		shadowOf(iApplication).checkActivities(true);
		// checkActivities(true) makes startActivity throw when no activity resolves the intent.
		select(main, R.id.battery_usage_statistics);
		assertNull(startedActivity(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void cpuStatisticsOfferTheStorePageOrLaunchTheInstalledApp() {
		MainActivity main = start(true).get();
		assertTrue(menu(main).findItem(R.id.cpu_usage_statistics).isVisible());
		select(main, R.id.cpu_usage_statistics);
		// With the reader app not installed, choosing the item shows a dialog offering its store
		// page.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Intent.ACTION_VIEW + " " + CpuStatsReader.PLAY_STORE_APP_LINK, startedActivity(main));
		// Registers a fake package with a launcher activity, so a launch intent for it resolves.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.briravex.cpustatsreader";
		shadowOf(iApplication.getPackageManager()).installPackage(info);
		ComponentName reader = new ComponentName(info.packageName, info.packageName + ".MainActivity");
		shadowOf(iApplication.getPackageManager()).addActivityIfNotPresent(reader);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(iApplication.getPackageManager()).addIntentFilterForActivity(reader, filter);
		select(main, R.id.cpu_usage_statistics);
		// With the package installed, the item opens its launcher activity instead of the dialog.
		assertEquals(reader.getClassName(), startedActivity(main));
	}

	@Test
	public void buyRunsTheBillingFlowWhichLeavesTheItemUnpaid() throws Exception {
		MainActivity main = start(true).get();
		assertTrue(menu(main).findItem(R.id.buy_it).isVisible());
		select(main, R.id.buy_it);
		// Under Robolectric the billing flow completes no purchase, so the item stays unpaid and
		// visible.
		assertFalse(Main.getInstance().hasPayedFor());
		assertTrue(menu(main).findItem(R.id.buy_it).isVisible());
		// Only test code reports a paid purchase, as the store would; the item then hides.
		Field observer = Main.class.getDeclaredField("iInAppPurchaseObserver");
		// The observer is a private field, so reflection reaches it.
		observer.setAccessible(true);
		((InAppPurchaseObserver) observer.get(Main.getInstance())).onPurchaseFinished("pro-version", true);
		assertFalse(menu(main).findItem(R.id.buy_it).isVisible());
	}

	@Test
	public void dismissCurrentAlertShowsOnlyWhileTheRunningServiceCanDismissOne() {
		battery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
		ActivityController<MainActivity> main = start(true);
		// With no running service reported, the dismiss item is hidden.
		assertFalse(menu(main.get()).findItem(R.id.dismiss_current_alert).isVisible());
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(iApplication, MainService.class);
		// The activity manager's running-services list is set to hold MainService, which makes the
		// dismiss item visible after the resume below.
		shadowOf((ActivityManager) iApplication.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// Pausing and resuming makes the activity check the running services again.
		main.pause().resume();
		assertTrue(menu(main.get()).findItem(R.id.dismiss_current_alert).isVisible());
		select(main.get(), R.id.dismiss_current_alert);
		// After one dismissal, the item hides again.
		assertFalse(menu(main.get()).findItem(R.id.dismiss_current_alert).isVisible());
		main.pause().stop().destroy();
		service.destroy();
	}
}
