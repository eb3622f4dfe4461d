package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.ordering.Customer;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Brings the signed-in customer's data up to date after an order was confirmed: the past orders
 * from the server, and the account profile to the server. Nothing happens for a guest. The work
 * runs off the calling thread when inBackground is true; done (may be null) gets what 0 after it.
 */
public final class OrderSyncService {

	public static void syncOrders(final Handler done, boolean inBackground) {
		final Customer customer = SessionManager.getCustomer();
		if (!customer.hasCredentials()) {
			return;
		}
		run(new Runnable() {
			public void run() {
				RestServiceClient.pastOrdersAsync(customer, new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						if (msg != null) {
							try {
								JSONArray orders = new JSONArray((String) msg.obj);
								// The server's list replaces the local one, as at sign-in after sign-out:
								// the mirror drops the items of every stored order and adds only orders
								// it doesn't hold, so the orders held (this one too) are read again.
								EntityService.deleteOldOrders();
								OrderHelper.syncOrdersFromServer(orders);
							} catch (JSONException e) {
								Logger.logError(e.getMessage());
							}
						}
						if (done != null) {
							done.sendEmptyMessage(0);
						}
						return false;
					}
				});
			}
		}, inBackground);
	}

	public static void syncAccount(final Handler done, boolean inBackground) {
		if (!SessionManager.getCustomer().hasCredentials()) {
			return;
		}
		run(new Runnable() {
			public void run() {
				AccountSync.syncServerUpdate();
				if (done != null) {
					done.sendEmptyMessage(0);
				}
			}
		}, inBackground);
	}

	private static void run(Runnable work, boolean inBackground) {
		if (inBackground) {
			new Thread(work).start();
		} else {
			work.run();
		}
	}
}
