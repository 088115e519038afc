/*
 * Sends show and hide notification messages to each connected wearable node through the Wearable
 * MessageApi. Each send builds a fresh WearableConnectionChecker and passes the path and payload
 * as its cookie. Once the connection is checked, the listener sends the message to every node it
 * was given and then disconnects. showNotification URL-encodes the title and body as the payload,
 * while hideNotification sends no payload.
 */
package com.briravex.batterynotifier;

import android.content.Context;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.briravex.utilities.UrlUtilities;
import com.briravex.utilities.WearableConnectionChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WearableNotificationSender {
	private static final String
		NOTIFICATION_TITLE = "title",
		NOTIFICATION_BODY = "body",
		WEAR_HIDE_NOTIFICATION_PATHNAME = "/hide-notification",
		WEAR_SHOW_NOTIFICATION_PATHNAME = "/show-notification";
	
	/**
	 * This is the cookie passed through the checker, so the static listener knows which path and
	 * payload to send.
	 */
	private static class WearableNotificationSenderData {
		public final String pathname;
		public final String data;	
		WearableNotificationSenderData(String pathname, String data) {
			this.pathname = pathname; this.data = data;
		}
	}
	
	private static void sendMessage(Context context, String pathname, String data) {
		WearableConnectionChecker checker = new WearableConnectionChecker(context, new WearableNotificationSenderConnectionCheckerListener());
		// A false result from check disconnects the checker at once; otherwise the listener
		// disconnects it after sending.
		if (! checker.check(new WearableNotificationSenderData(pathname, data))) checker.disconnect();
	}
	
	private static class WearableNotificationSenderConnectionCheckerListener implements WearableConnectionChecker.OnWearableConnectionCheckerListener {
		@Override
		public void onWearableConnectionChecked(
				WearableConnectionChecker checker, boolean connected,
				List<Node> connectedNodes, Object cookie) {
			if (connected) {
				for (Node node : connectedNodes) {
					// The payload is turned into bytes with the platform default charset, and a
					// null payload is sent as null.
					Wearable.MessageApi.sendMessage(checker.getGoogleClientApi(), node.getId(), ((WearableNotificationSenderData) cookie).pathname,
							(((WearableNotificationSenderData) cookie).data == null) ? null : (((WearableNotificationSenderData) cookie).data).getBytes());
				}
			}
			// Disconnect runs whether or not any node was reached, so each checker carries a
			// single message.
			checker.disconnect();
		}
	}
	
	public static void showNotification(Context context, String title, String body) {
		Map<String,String> parameters = new HashMap<String,String>();
		parameters.put(NOTIFICATION_TITLE, title);
		parameters.put(NOTIFICATION_BODY, body);
		String url = UrlUtilities.encode(parameters);
		// If encoding yields null, nothing is sent.
		if (url != null) sendMessage(context, WEAR_SHOW_NOTIFICATION_PATHNAME, url);
	}
	
	public static void hideNotification(Context context) {
		sendMessage(context, WEAR_HIDE_NOTIFICATION_PATHNAME, null);
	}
}
