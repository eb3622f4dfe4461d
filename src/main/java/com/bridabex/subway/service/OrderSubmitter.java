/*
 * Finalizes the session's current order and, when a server connection is enabled, hands it to an
 * OrderWorkItem for posting and to a scheduled task that watches its status. The order is stamped,
 * marked CHECKOUT and persisted before its JSON is built, then marked CONNECTING and submitted.
 * The task finishes on CONFIRMED, INVALID_ORDER or CONNECTION_ERROR, and resubmits on
 * REQUEST_ERROR once retryIntervalSeconds have passed. On success the session's current order is
 * cleared, and the returned boolean reports only whether finalizing completed, not whether the
 * server accepted the order.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.Utilities;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.task.Task;
import com.bridabex.subway.service.task.TaskCallback;
import com.bridabex.subway.service.task.TaskManager;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderSubmitter {
	public static boolean submitCurrentOrder() {
		boolean submitOK = false;
		// An order that is null, has no settings or has no items is rejected before any state
		// changes, and false is returned.
		OrderEntity order = SessionManager.getCurrentOrder();
		// Make Sure Order Is Valid
		if(order == null || order.settings == null || order.orderItems.size() == 0) {
			Logger.logError("Invalid order received when submitting order AFTER validations - see DR# 27655");
		} else {
			try {
				boolean proceed = true;
				if(order != null) {
					// A missing store is filled from the session's current store; if that is also
					// null, nothing is persisted or sent and false is returned.
					if(order.store == null) {
						Logger.logError("**** ORDER IS MISSING STORE VALUE!");
						if(SessionManager.getCurrentStore() != null) {
							order.store = SessionManager.getCurrentStore();
						} else {
							Logger.logError("**** CURRENT STORE IS NULL!");
							proceed = false;
						}
					}				
					if(proceed) {       
						// Finalize the Order
						Utilities utils = Utilities.getInstance();
						// Each submit assigns a fresh UUID key, which also becomes the scheduled
						// task's name.
						order.key = utils.generateUuid();
						order.completeTime = new Date();                      
						order.status = "CHECKOUT";
						order.submitTime = new Date();
						// Persist the Order As CHECKOUT
						OrderEntityDao orderDao = new OrderEntityDao();
						orderDao.update(order);
						// Build The Submittable Json Object
						JSONObject orderRequest = OrderStoreHelper.convertOrder(order);
						// Submit Order, Including Customer Email
						SettingsStore startSet = SettingsStore.getInstance();
						// Without a server connection the order stays CHECKOUT locally, and
						// submitOK still becomes true.
						if(startSet.isUserServerConnection()) {
							String customerEmail = order.settings.customerEmail;
							OrderWorkItem orderWorkItem = new OrderWorkItem();
							orderWorkItem.flags = order.flags;
							orderWorkItem.customerEmail = customerEmail;
							orderWorkItem.requestJson = orderRequest;
							orderWorkItem.order = order;
							// Setting CONNECTING before submit() means a pending request matches
							// no branch in the task below, so the task waits until the HTTP
							// callback sets another status.
							order.status = "CONNECTING";
							orderWorkItem.submit();
							// The work item is passed as the task's state, and the returned task
							// is named with the order key.
							TaskManager.getInstance().schedule(new TaskCallback() {
								@Override
								public void run(Task task, Object state) {
									OrderWorkItem workItem = (OrderWorkItem)state;
									Logger.logVerbose("processOrderWorkItem");
									// process status messages
									if(workItem.order.status.equals("CONFIRMED") || workItem.order.status.equals("INVALID_ORDER") || workItem.order.status.equals("CONNECTION_ERROR")) {
										task.finished = true;
										return;
									} else if(workItem.order.status.equals("REQUEST_ERROR")) {
										// Check interval to see if we need to retry
										long timeSinceLastRequest = -(workItem.lastRequestTime.getTime() - (new Date()).getTime()) / 1000L;
										Logger.logVerbose("  timeSinceLastRequest=%d",timeSinceLastRequest);
										if(timeSinceLastRequest >= workItem.retryIntervalSeconds) {
											// Try again
											workItem.order.status = "CONNECTING";
											OrderEntityDao orderDao = new OrderEntityDao();
						    			    orderDao.update(workItem.order);
											workItem.submit();
										}
									} 
								}
							}, orderWorkItem).name = order.key;
						}
						submitOK = true;
					}
				}
			} catch (JSONException e) {
				Logger.logError("Error in calling OrderManager.submitCurrentOrder:JSONException");
			}
			// The finalized order is set and then cleared as current, and the latest order is
			// reset to null; the scheduled task keeps its own reference through the work item.
			if(submitOK) {
				SessionManager.setCurrentOrder(order);
				SessionManager.setLatestOrder(null);
				SessionManager.clearCurrentOrder();
			}
		}
		return submitOK;        
	}//end of submitCurrentOrder
}
