/*
 * Pins down the behaviour of the utility classes: list and string conversion, a capped list,
 * clamping, clock conversion, do-not-disturb and volume reading, permission checks and requests, a
 * spinner adapter and a foreground service notification. Each test calls the utilities directly on
 * Robolectric's application, activity or service. Platform state such as settings, stream volumes
 * and granted permissions is set through the shadows first. The assertions then fix the exact
 * results, including edge cases such as empty or null input, duplicates and out-of-order bounds.
 */
package com.briravex.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the first commit's utilities that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private final Context iContext = RuntimeEnvironment.getApplication();

	@Test
	public void listUtilitiesConvertListsAndStrings() {
		// Splits on newlines, keeping the empty item between two newlines but not one after the
		// final newline.
		assertEquals(Arrays.asList("a", "", "b"), ListUtilities.getStrings("a\n\nb\n"));
		assertTrue(ListUtilities.getStrings("").isEmpty() && ListUtilities.getStrings((String) null).isEmpty());
		List<String> list = new ArrayList<>(Arrays.asList("x"));
		// This form appends to the given list and returns that same list; the separator is a
		// regular expression, hence the escaped bar.
		assertSame(list, ListUtilities.getStrings(list, "y|z", "\\|"));
		assertEquals(Arrays.asList("x", "y", "z"), list);
		assertEquals("1,2,3", ListUtilities.getString(Arrays.asList(1, 2, 3), ","));
		assertEquals("", ListUtilities.getString((List<?>) null));
		// Arrays are joined with newlines by default, and a null element is written as "null".
		assertEquals("a\nnull", ListUtilities.getString(new String[] { "a", null }));
		assertEquals(Arrays.asList(5L, 1L, 3L), ListUtilities.getLongs("5,1,3", ","));
		// The default separators of getString and getIntegers match, so a list survives the round
		// trip.
		assertEquals(Arrays.asList(100, 200), ListUtilities.getIntegers(ListUtilities.getString(Arrays.asList(100, 200))));
		List<Long> longs = new ArrayList<>();
		try {
			// " 5" has a leading space and fails to parse, but the 4 before it is already in the
			// list: items parsed before a failure are kept.
			ListUtilities.getLongs(longs, "4\n 5");
			fail();
		} catch (NumberFormatException e) {
			assertEquals(Arrays.asList(4L), longs);
		}
	}

	@Test
	public void listUtilitiesOperateOnLists() {
		List<Long> values = new ArrayList<>(Arrays.asList(5L, 1L, 3L));
		assertEquals(Arrays.asList(1L, 3L, 5L), ListUtilities.sort(values, true));
		assertEquals(Arrays.asList(5L, 3L, 1L), ListUtilities.sort(values, false));
		// The last argument is returned when the value is absent.
		assertEquals(2, ListUtilities.indexOf(Arrays.asList("a", "b", "c"), "c", -1));
		assertEquals(-1, ListUtilities.indexOf(new String[] { "a" }, "c", -1));
		List<String> list = new ArrayList<>(Arrays.asList("a"));
		// With false, only values not yet in the list are added, and each only once: "b", "a", "b"
		// adds one "b".
		ListUtilities.combine(list, Arrays.asList("b", "a", "b"), false);
		assertEquals(Arrays.asList("a", "b"), list);
		// With true, values are appended even when already present.
		ListUtilities.combine(list, Arrays.asList("a"), true);
		assertEquals(Arrays.asList("a", "b", "a"), list);
		assertTrue(ListUtilities.equals(Arrays.asList("a", "b"), Arrays.asList("b", "a")));
		// Order is ignored but counts matter, so "a" differs from "a", "a"; null never equals a
		// list.
		assertFalse(ListUtilities.equals(Arrays.asList("a"), Arrays.asList("a", "a")) || ListUtilities.equals(null, Arrays.asList("a")));
	}

	@Test
	public void estimatorHelpersKeepTheLatestAndClamp() {
		// Holds at most three items and drops from the front to make room.
		List<Integer> list = new MaxCapacityList<>(3);
		for (int i = 1; i <= 5; i++) list.add(i);
		assertEquals(Arrays.asList(3, 4, 5), list);
		// The 9 goes in at the front and is itself the item dropped, leaving 3, 4, 5.
		list.add(0, 9);
		assertEquals(Arrays.asList(3, 4, 5), list);
		// Inserting gives 3, 7, 8, 4, 5; the first two are dropped, leaving 8, 4, 5.
		list.addAll(1, Arrays.asList(7, 8));
		assertEquals(Arrays.asList(8, 4, 5), list);
		// Appending gives 8, 4, 5, 1, 2, trimmed from the front to 5, 1, 2.
		list.addAll(Arrays.asList(1, 2));
		assertEquals(Arrays.asList(5, 1, 2), list);
		assertEquals(-5, MathUtilities.toRange(-9, -5, 5));
		// With the bounds given as 4 then 1, 3 yields 1: the third argument wins.
		assertEquals(1, MathUtilities.toRange(3, 4, 1));
		// NaN passes through unclamped.
		assertTrue(Double.isNaN(MathUtilities.toRange(Double.NaN, 0, 1)));
	}

	@Test
	public void timeUtilitiesConvertBetweenClocks() {
		// The wall clock runs on while the test does: a few milliseconds of slack.
		SystemClock.sleep(10000);
		long elapsed = SystemClock.elapsedRealtime(), now = System.currentTimeMillis();
		assertEquals(now - 3000, TimeUtilities.getCurrentTimeFromEllapsedTime(elapsed - 3000), 50);
		assertEquals(elapsed - 3000, TimeUtilities.getEllapsedTimeFromCurrentTime(now - 3000), 50);
		// Robolectric's elapsed clock does not advance by itself here, so this round trip is exact
		// with no slack.
		assertEquals(1000, TimeUtilities.getDeltaFromEllapsedTime(TimeUtilities.getEllapsedTime(1000)));
		// A time two seconds in the past gives a negative delta.
		assertEquals(-2000, TimeUtilities.getDeltaFromCurrentTime(now - 2000), 50);
	}

	@Test
	public void volumeUtilitiesReadDoNotDisturbAndScaleVolumes() {
		// An unlisted setting value (9) still yields filter 1.
		Settings.Global.putInt(iContext.getContentResolver(), "zen_mode", 9);
		assertEquals(1, VolumeUtilities.getInterruptionFilter(iContext));
		Settings.Global.putInt(iContext.getContentResolver(), "zen_mode", 0);
		assertFalse(VolumeUtilities.isSilenced(iContext));
		Settings.Global.putInt(iContext.getContentResolver(), "zen_mode", 2);
		assertEquals(3, VolumeUtilities.getInterruptionFilter(iContext));
		assertTrue(VolumeUtilities.isSilenced(iContext));
		// While notifications are silenced they cannot play and the mode is not normal.
		assertFalse(VolumeUtilities.canPlayNotifications(iContext) || VolumeUtilities.isInNormalMode(iContext));
		Settings.Global.putInt(iContext.getContentResolver(), "zen_mode", 3);
		assertEquals(4, VolumeUtilities.getInterruptionFilter(iContext));

		AudioManager audio = (AudioManager) iContext.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		// Alarm volumes go to 7, music volumes to 15.
		assertEquals(10, VolumeUtilities.toOtherStreamVolume(iContext, AudioManager.STREAM_ALARM, 5, AudioManager.STREAM_MUSIC));
		// -1 stands for the stream's current volume, set to 5 above, so the answer is again 10.
		assertEquals(10, VolumeUtilities.toOtherStreamVolume(iContext, AudioManager.STREAM_ALARM, -1, AudioManager.STREAM_MUSIC));
		// When both streams are the same, the volume comes back unchanged.
		assertEquals(3, VolumeUtilities.toOtherStreamVolume(iContext, AudioManager.STREAM_ALARM, 3, AudioManager.STREAM_ALARM));
	}

	@Test
	public void permissionUtilitiesRequestAndReadResults() {
		String phone = Manifest.permission.READ_PHONE_STATE, storage = Manifest.permission.READ_EXTERNAL_STORAGE;
		int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
		// Results are matched to names by position; a name not in the array counts as not granted.
		assertTrue(PermissionUtilities.permissionGranted(phone, new String[] { storage, phone }, new int[] { denied, granted }));
		assertFalse(PermissionUtilities.permissionGranted(phone, new String[] { storage }, new int[] { granted }));
		// All must be granted, so one denial gives false.
		assertFalse(PermissionUtilities.permissionsGranted(new String[] { storage, phone }, new int[] { granted, denied }));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(phone);
		assertTrue(PermissionUtilities.permissionGranted(activity, phone));
		// The permission is already granted, so nothing is requested and the answer is false.
		assertFalse(PermissionUtilities.requestPermission(activity, phone, 1));
		// A settings sound URI needs no storage permission, so no request is made.
		assertFalse(PermissionUtilities.requestExternalMediaReadPermissionIfNeeded(activity, "content://settings/system/notification_sound", 2));
		assertNull(shadowOf(activity).getLastRequestedPermission());
		// The null entry is skipped. The media URI triggers a request for read access to storage
		// with the given request code, and the call returns true.
		assertTrue(PermissionUtilities.requestExternalMediaReadPermissionIfNeeded(activity, new String[] { null, "content://media/external/audio/media/12" }, 3));
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { storage }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void enhancedSpinnerAdapterOrdersByIdAndShortensLabels() {
		EnhancedSpinnerAdapter adapter = new EnhancedSpinnerAdapter(iContext, new String[] { "someone.with.a.long.name@example.com", "b@example.com" });
		FrameLayout parent = new FrameLayout(iContext);
		// The closed spinner shortens a long label to 25 characters, while the drop-down shows the
		// label in full.
		assertEquals(25, ((TextView) adapter.getView(0, null, parent)).getText().length());
		assertEquals("b@example.com", ((TextView) adapter.getDropDownView(1, null, parent)).getText().toString());
		int[] changes = new int[1];
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		adapter.registerDataSetObserver(observer);
		// A second registration of the same observer does not fail and does not double the
		// notifications: two addItem calls give two changes.
		adapter.registerDataSetObserver(observer);
		adapter.addItem(10, "ten");
		adapter.addItem(5, "five");
		assertEquals(2, changes[0]);
		// Items passed to the constructor take their positions (0, 1) as identifiers. Added items
		// are kept ordered by identifier, so 5 lands before 10.
		assertEquals(Arrays.asList(0, 1, 5, 10), adapter.getIdentifiers());
		assertEquals(2, adapter.getItemIndex("five"));
		// The index can be looked up by label or by identifier.
		assertEquals(3, adapter.getItemIndex(10L));
	}

	/**
	 * A minimal service for Robolectric.setupService; it refuses binding by returning null.
	 */
	public static class TestService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Test
	public void serviceNotificationShowsUpdatesAndHides() {
		Service service = Robolectric.setupService(TestService.class);
		ShadowService shadow = shadowOf(service);
		// A one-slot array lets the test change what build returns after the anonymous subclass
		// has captured it.
		Notification[] next = { new Notification.Builder(service, "c").setSmallIcon(1).setContentTitle("A").setAutoCancel(true).build() };
		// The subclass supplies the notification through build; 7 is the notification identifier.
		ServiceNotification notification = new ServiceNotification(service, 7, true) {
			@Override
			protected Notification build() {
				return next[0];
			}
		};
		notification.show();
		assertTrue(notification.isVisible());
		assertEquals(7, shadow.getLastForegroundNotificationId());
		// The auto-cancel flag is cleared on the foreground notification, so it stays until
		// hidden.
		assertEquals(0, shadow.getLastForegroundNotification().flags & Notification.FLAG_AUTO_CANCEL);
		next[0] = new Notification.Builder(service, "c").setSmallIcon(1).setContentTitle("B").build();
		notification.update();
		// update posts the new notification under the same identifier 7.
		assertEquals("B", shadowOf(service.getSystemService(android.app.NotificationManager.class)).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
		next[0] = null;
		// When build returns null, update hides the notification and takes the service out of the
		// foreground.
		notification.update();
		assertFalse(notification.isVisible());
		assertTrue(shadow.isForegroundStopped());
	}
}
