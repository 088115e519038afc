/*
 * Asks Google Play Services whether any wearable node is connected and reports the answer
 * asynchronously to the listener passed at construction. check stores the caller's parameter, then
 * either connects the GoogleApiClient or, if it is already connected, goes straight to
 * onConnected. onConnected requests the connected nodes, and onResult reports connected as true
 * when that list is non-empty. A failed connection reports false with a null node list. The
 * parameter lives in one field, so overlapping checks all report the most recently passed value.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class WearableConnectionChecker {
	public interface OnWearableConnectionCheckerListener {
		public void onWearableConnectionChecked(WearableConnectionChecker checker, boolean connected, List<Node> nodes, Object param);
	}

	/**
	 * One object serves as the client's connection callbacks, its failure listener and the result
	 * callback for the node query, so every outcome reaches the same listener.
	 */
	private class GoogleApiClientEventsListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<NodeApi.GetConnectedNodesResult> {
		@Override
		public void onConnected(Bundle connectionHint) {
			LogUtilities.show(this, "Connected with Google Play Services API");
			Wearable.NodeApi.getConnectedNodes(iClient).setResultCallback(this);
		}
		
		@Override
		public void onConnectionSuspended(int cause) { }
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			LogUtilities.show(this, "Can't connect with Google Play Services API");
			// Failure is reported with a null node list, so listeners must not assume nodes is
			// non-null.
			if (iConnectionCallback != null) iConnectionCallback.onWearableConnectionChecked(getChecker(), false, null, iParam);
		}

		@Override
		public void onResult(NodeApi.GetConnectedNodesResult result) {
			LogUtilities.show(this, String.format("Number of wearables connected is %d", result.getNodes().size()));
			if (iConnectionCallback != null) {
				List<Node> nodes = result.getNodes();
				boolean connected = ! nodes.isEmpty();
				iConnectionCallback.onWearableConnectionChecked(getChecker(), connected, nodes, iParam);
			}
		}
	}

	private final Context iContext;
	private final OnWearableConnectionCheckerListener iConnectionCallback;
	private final GoogleApiClientEventsListener iGoogleApiClientEventsListener;
	private final GoogleApiClient iClient;
	
	/**
	 * Set by each check call and handed back to the listener unchanged with the result.
	 */
	private Object iParam;
	
	public WearableConnectionChecker(Context context, OnWearableConnectionCheckerListener callback) {
		iContext = context;
		iConnectionCallback = callback;
		iGoogleApiClientEventsListener = new GoogleApiClientEventsListener();
		iClient = new GoogleApiClient.Builder(iContext)
				.addApi(Wearable.API)
				.addConnectionCallbacks(iGoogleApiClientEventsListener)
				.addOnConnectionFailedListener(iGoogleApiClientEventsListener)
				.build();		
	}
	
	/**
	 * Returns true only when a request was started, which needs API 18 or later. It returns false
	 * on older releases or when an exception is thrown, and in either case no callback follows.
	 */
	public boolean check(Object parameter) {
		try {
			LogUtilities.show(this, "Trying to check is a wearable is connected");
			iParam = parameter;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (iClient.isConnected()) {
					// An already connected client does not fire onConnected again, so it is called
					// directly, with a null hint, to start the node query.
					iGoogleApiClientEventsListener.onConnected(null);
				} else {
					LogUtilities.show(this, "Connecting to the Google Play Services API");
					iClient.connect();
				}
				return true;
			}
		} catch(Exception e) { LogUtilities.show(this, e); }
		return false;
	}
	
	public boolean check() {
		return check(null);
	}
	
	public void disconnect() {
		// Disconnects only while the client is connected or connecting; any exception is logged
		// rather than thrown.
		try { if (iClient.isConnected() || iClient.isConnecting()) iClient.disconnect(); } catch(Exception e) { LogUtilities.show(this, e); }
	}
	
	public final GoogleApiClient getGoogleClientApi() {
		return iClient;
	}
	
	/**
	 * Lets the inner listener pass the outer instance, since this there refers to the listener
	 * itself.
	 */
	private WearableConnectionChecker getChecker() {
		return this;
	}
}
