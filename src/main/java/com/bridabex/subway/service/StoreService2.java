/*
 * Wraps store-related REST calls against the configured service URL. One is an asynchronous
 * nearby-store search that parses the reply into JSON before passing it on, and the other is a
 * blocking store fetch. It also carries statusCodes, a map from StatusHolder to HTTP status that
 * OrderWorkItem fills from its posting thread and reads in its callback.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreService2 {
	
	// ==========================
	// Members & Init And Helpers
	// ==========================
	SettingsStore settings;
	/**
	 * Keys compare by identity because StatusHolder does not override equals or hashCode.
	 */
	Map<StatusHolder,Integer> statusCodes = new HashMap<StatusHolder,Integer>();
	
	public StoreService2(SettingsStore settings) {
		this.settings = settings;		
	}
	
	public final void locateNearbyStores(final double latitude, final double longitude, final float distance, final int count, final boolean itemExceptions, final ResponseCallback callback) {
        // Values are formatted with %s, so distance 5.0, latitude 40.1, longitude -75.2, count 10
        // and itemExceptions false give
        // /NearbyStoresByGPS/Distance/5.0/LAT/40.1/LNG/-75.2/MaxReturns/10?itemExceptions=false.
        String relativeUrl = String.format("/NearbyStoresByGPS/Distance/%s/LAT/%s/LNG/%s/MaxReturns/%s?itemExceptions=%s", distance, latitude, longitude, count, ((itemExceptions) ? "true" : "false"));
        RestServiceClient.asyncServiceRequest(relativeUrl, new ResponseCallback(){
			@Override
			public void onResult(Object obj, Object state) {
		        JSONObject jsonResult = null;
				// A null state means the raw reply arrived. A parse failure becomes an error state
				// listing the call's parameters, and any other failure state is forwarded
				// unchanged with a null result.
				if(state == null) {
			        try {
			        	String resultJson = (String)obj;
			            jsonResult = new JSONObject(resultJson);
			            callback.onResult(jsonResult, null);
			            return;
			        } catch(JSONException e) {
			            obj = "Error calling RestDataService.locateNearbyStoresAtLatitudeList Method params: " + 
				        Arrays.toString(new Object[]{latitude, longitude, distance, count, itemExceptions, callback}); 
			            Logger.logError((String)obj, e); 
			            state = obj;
			        }
				}
		        callback.onResult(null, state);
			}
        });
	}
	
	public final JSONObject fetchStore(String key, boolean limitedStoreCollection) {
	    // ==========================
		// Fetches Store From List
	    // ==========================
        String relativeUrl = limitedStoreCollection 
		        ? "/Stores/" + key +  "?itemExceptions=true"
		        : "/Stores/" + key + "?itemExceptions=false";
        String requestUrl = settings.getSubwayServiceUrl() + relativeUrl;
        // doGet runs synchronously and only the first element of its result array is parsed; a
        // null value returns null.
        String resultJson = RestServiceClient.doGet(requestUrl, (String)null, (String)null)[0];
        JSONObject jsonResult = null;
        if(resultJson == null) {
        	return null;
        }
        try {
            jsonResult = new JSONObject(resultJson);
        } catch(JSONException e) {
            Logger.logError(e.getMessage());
        }
        return jsonResult;
	}
}
