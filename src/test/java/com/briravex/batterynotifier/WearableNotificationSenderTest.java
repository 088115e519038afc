/*
 * Checks that sending a message to a wearable first runs a WearableConnectionChecker, and that
 * when Play services find no watch the check answers "not connected" and nothing is sent. The
 * checker's answers arrive later through the main looper. So each test starts its checks and then
 * calls awaitChecks, which matches the checker's log lines to decide when every answer is in.
 * Assertions then count those log lines or read the answer handed to the listener.
 */
package com.briravex.batterynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briravex.utilities.WearableConnectionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Here Play services find no watch: the check reports none and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableNotificationSenderTest {
	private static final String CHECKER = WearableConnectionChecker.class.getName();
	private final Application iApp = RuntimeEnvironment.getApplication();

	/**
	 * Counts the log entries under the tag whose message equals pMessage exactly.
	 */
	private static int count(String pTag, String pMessage) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(pTag)) if (item.msg.equals(pMessage)) count++;
		return count;
	}

	/**
	 * Waits until every wearable check started in the test has had its answer from Play services.
	 */
	static void awaitChecks() throws InterruptedException {
		// Runs while more checks have started than have failed, for at most 200 rounds of 50 ms
		// (about ten seconds). The loop stops early only once each "Connecting" line has a
		// matching "Can't connect" line.
		for (int i = 0; (i < 200) && (count(CHECKER, "Connecting to the Google Play Services API") > count(CHECKER + "$GoogleApiClientEventsListener", "Can't connect with Google Play Services API")); i++) {
			Thread.sleep(50);
			// Runs the main-looper work queued so far, which is where the checker's answers are
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more pass runs any work posted by the last answer after the loop's final check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showAndHideFindNoWatchAndSendNothing() throws Exception {
		WearableNotificationSender.showNotification(iApp, "Battery at 100%", "100%, Charged");
		WearableNotificationSender.hideNotification(iApp);
		awaitChecks();
		// Each message had its own check, answered not connected; none was sent.
		assertEquals(2, count(CHECKER, "Connecting to the Google Play Services API"));
		assertEquals(2, count(CHECKER + "$GoogleApiClientEventsListener", "Can't connect with Google Play Services API"));
		assertEquals(0, count(CHECKER + "$GoogleApiClientEventsListener", "Connected with Google Play Services API"));
	}

	@Test
	public void theCheckReportsNotConnectedWithItsParameter() throws Exception {
		List<Object> answer = new ArrayList<Object>();
		// The listener gets the checker, whether it connected, the nodes found and the value given
		// to check. It disconnects so the client is left neither connected nor connecting.
		WearableConnectionChecker checker = new WearableConnectionChecker(iApp, (pChecker, pConnected, pNodes, pParam) -> {
			answer.addAll(Arrays.asList(pConnected, pNodes, pParam));
			pChecker.disconnect();
		});
		// check returns true when a check has been started.
		assertTrue(checker.check("request"));
		awaitChecks();
		assertEquals(Arrays.asList(false, null, "request"), answer);
		assertFalse(checker.getGoogleClientApi().isConnected() || checker.getGoogleClientApi().isConnecting());
	}
}
