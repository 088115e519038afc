/*
 * Drives PreferencesActivity under Robolectric as a user would: taps entries of the shown
 * PreferenceFragment, picks rows and presses buttons of the dialogs they open and answers
 * permission requests, then checks stored values, summaries, titles and the notification
 * MainService posts. The static helpers keep no state; the instance helpers act on iActivity,
 * which each test sets with start before using them. stored reads the raw map of
 * ApplicationPreferences, so null there means the key was never written. pay reaches Main's
 * private in-app purchase observer by reflection to report the pro version as bought.
 */
package com.briravex.batterynotifier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.*;
import android.preference.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

/**
 * The settings as a user drives them: PreferencesActivity, its main screen, the status-bar
 * notification screen, the pro version's registration and the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Activity the instance helpers act on; each test sets it before tapping.
	 */
	private PreferencesActivity iActivity;

	static void idle() {
		// Runs the main-looper work the code under test posts, such as fragment transactions and
		// click handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	static Object stored(String pKey) {
		// The raw map gives null for a key never written, unlike a getter with a default, so tests
		// can tell "not stored" from the default value.
		return ApplicationPreferences.getPreferences(context()).getAll().get(pKey);
	}

	static PreferencesActivity start() {
		// setup takes the activity through create, start, resume and visible, so its first screen
		// is in place.
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	static PreferenceFragment screen(PreferencesActivity pActivity) {
		// The shown settings screen is the fragment in android.R.id.list; moving to a sub-screen
		// replaces it there.
		return (PreferenceFragment) pActivity.getFragmentManager().findFragmentById(android.R.id.list);
	}

	/** Taps the entry of the shown screen as the framework does. */
	static Preference tap(PreferencesActivity pActivity, String pKey) {
		// Looked up on the screen shown now, so the key must belong to that screen.
		Preference preference = screen(pActivity).findPreference(pKey);
		// performClick with the screen runs the same path as a user's click, including the
		// screen's tree-click handling that opens sub-screens.
		preference.performClick(screen(pActivity).getPreferenceScreen());
		idle();
		return preference;
	}

	static AlertDialog dialog() {
		// Latest dialog shown in this test, or null when none was shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog pDialog, int pButton) {
		pDialog.getButton(pButton).performClick();
		idle();
	}

	/** Taps a row of a ListSelectionDialog. */
	static void pick(AlertDialog pDialog, int pRow) {
		ListView list = pDialog.findViewById(R.id.list);
		// Builds a fresh row view and clicks it; no idle follows because press idles next.
		list.getAdapter().getView(pRow, null, list).performClick();
	}

	/** The store reports the pro version as bought. */
	static void pay() throws Exception {
		// The observer is private, so reflection is the only way in here.
		Field observer = Main.class.getDeclaredField("iInAppPurchaseObserver");
		observer.setAccessible(true);
		((InAppPurchaseObserver) observer.get(Main.getInstance())).onPurchaseFinished("pro-version", true);
	}

	private Preference tap(String pKey) {
		return tap(iActivity, pKey);
	}

	private void choose(String pKey, int pRow, int pButton) {
		// Opens the entry's list dialog, picks a row, then presses a button: OK stores the row,
		// cancel stores nothing.
		tap(pKey);
		pick(dialog(), pRow);
		press(dialog(), pButton);
	}

	private String summary(String pKey) {
		return screen(iActivity).findPreference(pKey).getSummary().toString();
	}

	/** The data policy is accepted and the battery discharges at 50%, 30 °C. */
	private static void battery() {
		ApplicationPreferences.putBoolean(context(), "cookies-consent-obtained", true);
		// EXTRA_TEMPERATURE is in tenths of a degree, so 300 is 30.0 °C, which the temperature
		// test expects as "30 °C".
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	private void answer(String pPermission, int pResult) {
		// Answers with the request code of the last request, so the activity matches the result to
		// its pending request.
		iActivity.onRequestPermissionsResult(shadowOf(iActivity).getLastRequestedPermission().requestCode, new String[] { pPermission }, new int[] { pResult });
	}

	@Test
	public void mainScreenShowsStoredValuesAndNavigates() {
		// Stored before start, so the main screen reads them when it builds its summaries.
		ApplicationPreferences.putBoolean(context(), "enable-battery-charged-notifications", true);
		ApplicationPreferences.putBoolean(context(), "enable-percent-instead-of-full-charge-stat", true);
		ApplicationPreferences.putInteger(context(), "battery-charged-percent", 85);
		ApplicationPreferences.putInteger(context(), "battery-discharged-percent", 15);
		ApplicationPreferences.putString(context(), "temperature-format", "kelvin");
		iActivity = start();
		assertEquals("Settings", iActivity.getTitle().toString());
		assertEquals("Shown", summary("show-statusbar-notification"));
		assertEquals("Kelvin (K)", summary("temperature-format"));
		assertEquals("When the charge reaches 85%", summary("battery-charged"));
		assertEquals("When the charge falls to 15% or less", summary("battery-discharged"));
		assertEquals("Off", summary("device-plugged-to-charger"));
		assertEquals("Off", summary("device-unplugged-from-charger"));
		String[] entries = { "show-statusbar-notification", "battery-charged", "battery-discharged", "device-plugged-to-charger", "device-unplugged-from-charger" };
		Class<?>[] screens = { NotificationPreferencesFragment.class, BatteryChargedPreferencesFragment.class, BatteryDischargedPreferencesFragment.class,
				DevicePluggedToChargerPreferencesFragment.class, DeviceUnpluggedFromChargerPreferencesFragment.class };
		// Each tap opens its sub-screen and the activity's title becomes the entry's title.
		for (int i = 0; i < entries.length; i++) {
			CharSequence title = tap(entries[i]).getTitle();
			assertEquals(screens[i], screen(iActivity).getClass());
			assertEquals(title.toString(), iActivity.getTitle().toString());
			// Back and the up arrow each leave the sub-screen; the main screen's summaries follow it.
			if (i == 3) tap("enable-device-plugged-to-charger-notification");
			// Even indices leave by back and odd ones by the up arrow, so both routes are covered.
			if (i % 2 == 0) iActivity.onBackPressed();
			else iActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			idle();
			assertTrue(screen(iActivity) instanceof MainPreferencesFragment);
			assertEquals("Settings", iActivity.getTitle().toString());
		}
		assertEquals("On", summary("device-plugged-to-charger"));
		// On the main screen the up arrow finishes the activity.
		iActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(iActivity.isFinishing());
		// A recreated screen keeps one root entry, so back still closes it.
		iActivity = Robolectric.buildActivity(PreferencesActivity.class).setup().recreate().get();
		iActivity.onBackPressed();
		assertTrue(iActivity.isFinishing());
	}

	@Test
	public void temperatureFormatFollowsOnSettingsAndMainScreen() {
		battery();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("30 °C", temperatureRow(main.get()));
		// Paused while the settings change, so resuming makes the main screen read the stored
		// format again.
		main.pause();
		iActivity = start();
		// Row 1 followed by cancel stores nothing, so the key stays unwritten.
		choose("temperature-format", 1, BUTTON_NEGATIVE);
		assertNull(stored("temperature-format"));
		choose("temperature-format", 1, BUTTON_POSITIVE);
		assertEquals("fahrenheit", stored("temperature-format"));
		assertEquals("Fahrenheit (°F)", summary("temperature-format"));
		iActivity.finish();
		main.resume();
		// 30 °C × 9 / 5 + 32 = 86 °F.
		assertEquals("86 °F", temperatureRow(main.get()));
		main.pause();
	}

	private static String temperatureRow(MainActivity pActivity) {
		ListView list = pActivity.findViewById(R.id.list);
		// Finds the row by its name text and returns its value, or null when no row is named
		// "Temperature".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ("Temperature".equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return ((TextView) row.findViewById(R.id.value)).getText().toString();
		}
		return null;
	}

	@Test
	public void notificationScreenStoresWhatTheServiceShows() {
		battery();
		// The service runs so there is a notification for the settings to change.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		iActivity = start();
		tap("show-statusbar-notification");
		assertEquals("Always", summary("show-icon-at-status-bar"));
		assertEquals("Number", summary("battery-icon-style"));
		// After the cancel the stored mode is "always", the value the summary showed before.
		choose("show-icon-at-status-bar", 2, BUTTON_NEGATIVE);
		assertEquals("always", stored("show-icon-at-status-bar"));
		String[] modes = { "always", "never", "while-charging" }, descriptions = { "Always", "Never", "Only while charging" };
		// Only "always" gives PRIORITY_MAX; "never" and "while-charging" with the discharging
		// battery both give PRIORITY_MIN.
		for (int i = 0; i < 3; i++) {
			choose("show-icon-at-status-bar", i, BUTTON_POSITIVE);
			assertEquals(modes[i], stored("show-icon-at-status-bar"));
			assertEquals(descriptions[i], summary("show-icon-at-status-bar"));
			assertEquals(i == 0 ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_MIN, notification().priority);
		}
		choose("battery-icon-style", 1, BUTTON_POSITIVE);
		assertEquals("vertical-icon", stored("battery-icon-style"));
		assertEquals("Battery icon", summary("battery-icon-style"));
		// Row 1 picks the vertical icon, and at the 50% charge from battery the small icon is its
		// 50 variant.
		assertEquals("ic_stat_battery_vertical_50", context().getResources().getResourceEntryName(notification().getSmallIcon().getResId()));

		// The check box shows its "off" text in its row.
		CheckBoxPreference show = (CheckBoxPreference) tap("show-statusbar-notification");
		// The tap unchecks the box, which stores false.
		assertEquals(false, stored("show-statusbar-notification"));
		assertEquals(context().getString(R.string.show_statusbar_notification_off_oreo), ((TextView) show.getView(null, new FrameLayout(iActivity)).findViewById(android.R.id.summary)).getText().toString());
		tap("hide-notification-from-secure-lockscreen");
		assertEquals(true, stored("hide-notification-from-secure-lockscreen"));
		// Hiding from the secure lock screen makes the notification secret.
		assertEquals(Notification.VISIBILITY_SECRET, notification().visibility);
		// The statistics show the boot time until it is turned off.
		assertTrue(bigText().toString().contains("\n\n"));
		// Turns the four parts off in order; just before the statistics go, the big text is the
		// same as the content text.
		for (String key : new String[] { "show-battery-remaining-time-estimation-at-notification", "show-device-plug-unplug-time", "show-device-boot-time", "show-battery-statistics-at-notification" }) {
			if (key.endsWith("statistics-at-notification")) assertEquals(NotificationCompat.getContentText(notification()), bigText());
			tap(key);
			assertEquals(false, stored(key));
		}
		// With the statistics off the boot-time entry is disabled and the notification has no big
		// text left.
		assertFalse(screen(iActivity).findPreference("show-device-boot-time").isEnabled());
		assertNull(bigText());
		service.destroy();
	}

	private static CharSequence bigText() {
		return notification().extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT);
	}

	private static Notification notification() {
		List<Notification> all = shadowOf((NotificationManager) context().getSystemService(NotificationManager.class)).getAllNotifications();
		// The last notification posted is the one the service updated after the latest change.
		return all.get(all.size() - 1);
	}

	@Test
	public void linksOpenTheirPages() {
		iActivity = start();
		tap("more-by-ryo-software");
		Intent store = shadowOf(iActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", store.getDataString());
		// The policy page opens for a result; its HtmlActivity must load the policy section, and
		// an OK result is handed back before going on.
		tap("user-data-policy");
		Intent policy = shadowOf(iActivity).getNextStartedActivityForResult().intent;
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, policy).setup().get();
		assertEquals("https://apps.example/android-apps-privacy.html#user-data-policy", shadowOf((WebView) html.findViewById(R.id.web_view)).getLastLoadedUrl());
		shadowOf(iActivity).receiveResult(policy, Activity.RESULT_OK, null);
		tap("changelog");
		assertEquals("file:///android_asset/changelog/changelog.html", shadowOf((WebView) dialog().findViewById(R.id.web_view)).getLastLoadedUrl());
		// Closes the changelog dialog so the licences dialog becomes the latest one.
		press(dialog(), BUTTON_POSITIVE);
		tap("free-software-licenses");
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) dialog().findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void silencingSwitchesAndThePhoneStatePermission() {
		// Reports telephony before the screen starts, so the in-call entry runs on a phone.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		iActivity = start();
		tap("silence-sounds-if-screen-on");
		tap("silence-sounds-if-wearable-connected-key");
		assertEquals(true, stored("silence-sounds-if-screen-on"));
		assertEquals(true, stored("silence-sounds-if-wearable-connected-key"));
		// The tap asks for READ_PHONE_STATE and leaves the box unchecked until the answer arrives.
		CheckBoxPreference inCall = (CheckBoxPreference) tap("silence-sounds-while-in-call");
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(iActivity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(inCall.isChecked());
		// A denial keeps the box unchecked and stores false.
		answer(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
		assertFalse(inCall.isChecked());
		assertEquals(false, stored("silence-sounds-while-in-call"));
		tap("silence-sounds-while-in-call");
		// Granted in the shadow context before answering, so a permission check by the activity
		// agrees with the answer.
		shadowOf(context()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		answer(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
		assertTrue(inCall.isChecked());
		assertEquals(true, stored("silence-sounds-while-in-call"));
	}

	@Test
	public void everySeventhVersionTapOffersThePromoCodeWhichTheLicenceServerRefuses() {
		iActivity = start();
		// Six taps ask for nothing; the seventh asks for GET_ACCOUNTS.
		for (int i = 0; i < 6; i++) tap("app-version");
		assertNull(shadowOf(iActivity).getLastRequestedPermission());
		tap("app-version");
		assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(iActivity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(context()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		answer(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
		// From API 26 the user picks the account in the system chooser.
		Intent chooser = shadowOf(iActivity).getNextStartedActivityForResult().intent;
		assertTrue(chooser.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
		// Added before the chooser's result is returned, so the account is there when the activity
		// looks for it.
		shadowOf(AccountManager.get(context())).addAccount(new Account("user@example.com", "com.google"));
		shadowOf(iActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		AlertDialog registration = dialog();
		assertTrue(registration instanceof RegistrationDialog);
		// OK stays disabled until a key is typed.
		assertFalse(registration.getButton(BUTTON_POSITIVE).isEnabled());
		((EditText) registration.findViewById(R.id.text)).setText("ABCD-1234");
		// The account and key are stored even though the licence server refuses the key: a toast
		// says so, the dialog stays open and pro features stay locked.
		press(registration, BUTTON_POSITIVE);
		assertEquals("user@example.com", stored("pro-account"));
		assertEquals("ABCD-1234", stored("pro-key"));
		assertEquals("The registration key isn't valid.", ShadowToast.getTextOfLatestToast());
		assertTrue(registration.isShowing());
		assertFalse(Main.getInstance().canUseProFeatures());
	}

	@Test
	public void adsNeverHoldBackASubScreenAndSpareProUsers() throws Exception {
		ApplicationPreferences.putBoolean(context(), "cookies-consent-obtained", true);
		iActivity = start();
		ViewGroup ads = iActivity.findViewById(R.id.ads);
		// One ad view is added to the container but it stays hidden, and a tap on a sub-screen
		// still opens it at once.
		assertEquals(1, ads.getChildCount());
		assertEquals(View.GONE, ads.getVisibility());
		tap("battery-discharged");
		assertTrue(screen(iActivity) instanceof BatteryDischargedPreferencesFragment);

		// After the purchase a new activity adds no ad view and no interstitial is loaded.
		pay();
		iActivity = start();
		assertEquals(0, ((ViewGroup) iActivity.findViewById(R.id.ads)).getChildCount());
		assertNull(AdsUtilities.loadInterstitialAd(iActivity));
		// Paid users are never offered the promo code.
		for (int i = 0; i < 7; i++) tap("app-version");
		assertNull(shadowOf(iActivity).getLastRequestedPermission());
		assertNull(dialog());
	}
}
