/*
 * Tracks whether the app can reach its server in static flags, which isReachable and
 * isPingSucceeded read and showNetworkUnavailable uses. Connectivity broadcasts and
 * checkReachability both query the active network. No connection clears all flags. A connection
 * marks the device reachable, records whether it is on Wi-Fi and starts a background thread that
 * opens an HTTP connection to the configured server URL. A successful connect sets pingSucceeded
 * and, when a context was given, sends a local broadcast; a failure clears only pingSucceeded.
 */
package com.bridabex.subway.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class ReachabilityManager extends BroadcastReceiver {
	private static boolean wifi;
	public static boolean reachable;
	/**
	 * Package-visible and set from the ping thread as well as the caller's thread, so a read may
	 * still show the previous result while a ping is in flight.
	 */
	static boolean pingSucceeded;
	private static ReachabilityManager instance;

	/**
	 * The receiver is registered for connectivity changes on first use (the platform no longer
	 * delivers them to receivers declared in the manifest), and a first check is started.
	 */
	public static ReachabilityManager getInstance() {
		if (instance == null) {
			instance = new ReachabilityManager();
			SubwayApplication.getAppContext().registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			checkReachability();
		}
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// A broadcast without extras is treated like loss of connectivity and resets every flag.
		if(extras != null && !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
			ReachabilityManager.checkConnectivity(context);
		} else {
			ReachabilityManager.resetState();
		}
	}

	public static void checkReachability() {
		// Passes no context, so a successful ping started from here updates the flags without
		// broadcasting.
		checkConnectivity(null);
	}

	private static void checkConnectivity(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)SubwayApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			if(connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
				NetworkInfo current = connectivityManager.getActiveNetworkInfo();

				ReachabilityManager.reachable = true;

				if (current != null && current.getType() == ConnectivityManager.TYPE_WIFI) {
					ReachabilityManager.wifi = true;
				} else {
					ReachabilityManager.wifi = false;
				}

				ReachabilityManager.pingServer(SettingsStore.getInstance().getServerUrl(), context);
			} else {
				ReachabilityManager.resetState();
			}
		} catch (Exception e) {
			// Any exception while querying the system service falls through to a ping, so the
			// result then depends only on whether the server answers; reachable is set true only
			// if it does.
			Logger.logError("Connectivity manager issue on reachability manager- fallback to the ping");
			ReachabilityManager.pingServer(SettingsStore.getInstance().getServerUrl(), context);
		}
	}

	private static void resetState() {
		ReachabilityManager.reachable = false;
		ReachabilityManager.wifi = false;
		ReachabilityManager.pingSucceeded = false;
	}

	private static void pingServer(final String url, final Context context) {
		try {
			// The connection is made on its own thread because it blocks, and Android does not
			// allow network calls on the main thread.
			new Thread("server reachability thread") {
				@Override
				public final void run() {
					HttpURLConnection connection = null;
					try {
						URL url2 = new URL(url);
						connection = (HttpURLConnection) url2.openConnection();
						connection.connect();
						ReachabilityManager.pingSucceeded = true;
						ReachabilityManager.reachable = true;

						if(context != null){
							Intent settingsIntent = new Intent();
							settingsIntent.setAction("com.bridabex.subway.settings.PaymentTypeActivity.action.REACHABILITY_CHANGED");
							settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							LocalBroadcastManager.getInstance(context).sendBroadcast(settingsIntent);
						}
					} catch (Exception e) {
						// A failure leaves reachable as the connectivity check set it, so
						// reachable can be true while pingSucceeded is false.
						ReachabilityManager.pingSucceeded = false;
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			}.start();

		} catch(OutOfMemoryError error) {
			// Starting a thread can fail when memory is short; the ping then counts as failed.
			ReachabilityManager.pingSucceeded = false;
			Logger.logError("server reachability cannot be done because there are not memory enough to run the thread");
		}
	}

	public static boolean isReachable() {
		return ReachabilityManager.reachable;
	}

	public static boolean isPingSucceeded() {
		return pingSucceeded;
	}

	public static boolean showNetworkUnavailable(final Activity activity) {
		// Shows the alert whenever the last ping has not succeeded, whatever reachable says,
		// posting it to the UI thread and returning true only when it did so.
		if(!ReachabilityManager.pingSucceeded && activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Utilities.getInstance().showAlertMessage(activity, "Network Unavailable",
							"The network is not available at this time. Please check your network access and try again.");
				}
			});
			return true;
		}

		return false;
	}
}
