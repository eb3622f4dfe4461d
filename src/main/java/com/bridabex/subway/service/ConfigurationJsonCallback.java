/*
 * Wraps a ResponseCallback: a non-null result is parsed as JSON text and passed on with the
 * original error, and a null result passes the error through with null data.
 */
package com.bridabex.subway.service;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses a string result into a JSONObject before passing it to the wrapped callback.  */
final class ConfigurationJsonCallback extends ResponseCallback {
	@Override
	public final void onResult(Object data, Object error) {
    	if (data != null) {
	        JSONObject jsonObject = null;
	        try {
	            jsonObject = new JSONObject((String)data);
	        } catch (JSONException e) {
	            // A parse failure replaces any incoming error with this fixed message.
	            callback.onResult(null, "JSONException receiving configuration.");
	            return;
	        }
	        callback.onResult(jsonObject, error);
    	}
    	else {
    		callback.onResult(null, error);
    	}
	}

	ConfigurationJsonCallback(ResponseCallback callback) {
        super();
        this.callback = callback;
	}
    
    final ResponseCallback callback;
}
