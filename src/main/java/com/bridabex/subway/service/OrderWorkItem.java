/*
 * Posts one order's JSON to the customer AddOrder endpoint on a new thread and records the outcome
 * on the order. submit() stamps lastRequestTime, builds a callback, registers a StatusHolder as
 * request and starts the thread. The thread stores the HTTP status in the holder and the
 * statusCodes map, parses the reply and calls the callback. A parsed reply sets CONFIRMED or
 * INVALID_ORDER. A failure sets INVALID_ORDER when an HTTP status was recorded, or REQUEST_ERROR
 * if none was, until maxRetries such failures give CONNECTION_ERROR. The order is persisted after
 * each outcome.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderWorkItem {

	public String   flags = "Unknown";
	public String   customerEmail;
	public JSONObject requestJson;
	public String   statusMessage = "New";
	public OrderEntity order;
	public Date     lastRequestTime;
	public Object   request;
	
	int lastStatusCode = 0;
	/**
	 * Failures are counted across calls to submit() on the same work item; with maxRetries at 8,
	 * the eighth failure without an HTTP status sets CONNECTION_ERROR instead of REQUEST_ERROR.
	 */
	int maxRetries = 8;	
	int retryCount = 0;
	public int retryIntervalSeconds = 30;
		
	public final void submit() {
		Logger.logVerbose("OrderWorkItem: Submitting Order...");
		this.lastRequestTime = new Date();
		SettingsStore startSet = SettingsStore.getInstance();
		// A new StoreService2 is created for each submit, so its statusCodes map holds only this
		// attempt's holder.
		final StoreService2 storeService = new StoreService2(startSet);
		final JSONObject requestJson = this.requestJson;
		final String customerEmail = this.customerEmail;
        final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onResult(Object obj, Object state) {
				 // A null state means the reply parsed as JSON; a non-null state is the name of
				 // the exception the thread caught.
				 if(state == null) {
					 // Order Was Sent And The Server Responded
			    	 JSONObject result = (JSONObject)obj;
					 order.serverStatusCode = result.optInt("statusCode");
				     order.serverMessage =   result.optString("message");
				     // The Server Order Id Is Kept As The Confirmation Number
				     String orderId = result.optString("orderId");
				    
					 int serverStatusCode = order.serverStatusCode;    
				     order.confirmationNumber = orderId;
					 // A serverStatusCode of 0, which optInt also returns when statusCode is
					 // absent, counts as success; any other value makes the order invalid and
					 // keeps the server's message.
					 if(serverStatusCode == 0) {
						 Logger.logVerbose(String.format("order.confirmationNumber: %s", order.confirmationNumber));
						 // Pass the server's "first order" discount flag on to the settings
						 if(result.has("receivedFirstOrderDiscount")) 
						 { SettingsStore startSet = SettingsStore.getInstance(); 
						   startSet.updateFirstOrderSpecial(result.optBoolean("receivedFirstOrderDiscount")); }
						 statusMessage = "Finished Successfully";
						 order.status = "CONFIRMED";
						 order.completeTime = new Date();
					 } else {
						 statusMessage = order.serverMessage;
						 order.status = "INVALID_ORDER";
					 }
					 // complete markup with server synchronization message!
					 if(!order.flags.contains("$SynchronizedFromServer")) {
						 order.flags = order.flags + "$SynchronizedFromServer";
					 }
	                 OrderEntityDao orderDao = new OrderEntityDao();
				     orderDao.update(order);
				 } else {
				     // Communication Is Failing: Mark For Retry
					 lastStatusCode = 0;
				     // The HTTP status is looked up with the request holder as the map key, and it
				     // stays 0 when the failure came before any response was received.
				     if(request != null) {
				    	 Integer httpStatus = storeService.statusCodes.get(request);
				    	 lastStatusCode = httpStatus != null ? httpStatus.intValue(): 0;
				     }
				     // Both 503 and any other recorded status make the order invalid without a
				     // retry, and only a missing status counts toward retries; for example, a 500
				     // response with an unparsable body gives INVALID_ORDER.
				     if (lastStatusCode != 0 && lastStatusCode != 503) {
						 statusMessage = "Error";
	                     order.status = "INVALID_ORDER";
	                 }
	                 else if (lastStatusCode == 503) {
	                	 statusMessage = "General Exception: Order has invalid format";
	                	 order.status = "INVALID_ORDER";
	                 }
	                 else
	                 { retryCount++;
	                 if (retryCount >= maxRetries) {
	                     order.status = "CONNECTION_ERROR";                  
	                 }
	                 else {
	                     order.status = "REQUEST_ERROR";
	                 } }
		        } OrderEntityDao customerOrderDao = new OrderEntityDao();
		        // Persists the order on both paths, after the success or failure branch has set
		        // its status.
		        customerOrderDao.update(order);
		     }
        	 };
			final StatusHolder statusHolder = new StatusHolder();
            // Post the order on a background thread
        	class AddCustomerOrder extends Thread {	public void run() {
        	HttpResponse response = null;
        	String jsondata = null;
            // The path is built from the customer email and appended to the secure service URL.
            String relativePath = String.format("/Customer/%s/AddOrder", customerEmail);
            String requestUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + relativePath;
            try { // Post
        		response = RestServiceClient.postJson(requestUrl, requestJson, null);
        		// The status is stored before the body is read, so the failure path can still find
        		// it when reading or parsing later throws.
        		statusHolder.statusCode = response.getStatusLine().getStatusCode();
                storeService.statusCodes.put(statusHolder, statusHolder.statusCode);
    			HttpEntity responseEntity = response.getEntity();
    			if (responseEntity != null) {
    				// Unicode "other" category characters (\p{C}), such as control characters, are
    				// removed before JSON parsing.
    				jsondata = EntityUtils.toString(responseEntity).replaceAll("\\p{C}", "");
    			}
                // With no response body no callback runs, so the order keeps its current status.
                if (jsondata != null)
                {                        
                	JSONObject result = new JSONObject(jsondata);
                    callback.onResult(result, null); }
            } catch (ClientProtocolException e) { 
        		callback.onResult(null, "ClientProtocolException");
        		return; } 
        	catch (IOException e) {	
        		callback.onResult(null, "IOException");
        		return;	} 
        	catch (IllegalStateException e) {
        		callback.onResult(null, "IllegalStateException");
        		return; } 
        	catch (JSONException e) {
        		callback.onResult(null, "JSONException");
        		return; } 
        	} 		
        	}
        	// The holder is recorded before the thread starts, so the failure path can find the HTTP
        	// status stored under it.
        	request = statusHolder;
        	(new AddCustomerOrder()).start();
   }
}
