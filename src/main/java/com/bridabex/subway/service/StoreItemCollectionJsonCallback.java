/*
 * Turns the raw text reply of the store item collection request into a JSONObject for the wrapped
 * callback. It calls that callback exactly once per result: with the parsed object and a null
 * error on success. On unparsable text it passes null with a fixed error string, and on null data
 * it passes null with the incoming error unchanged.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class StoreItemCollectionJsonCallback
        extends ResponseCallback
{
    @Override
    public final void onResult(Object data, Object error)
    {
        if(data != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject((String)data);
            } catch(JSONException e) {
                Logger.logError("Error in calling RestServiceClient.requestStoreItemCollectionData: %s", e);
                callback.onResult(null, "JSONException receiving configuration.");
                // Returning here keeps the success call below from also running after a parse
                // failure.
                return;
            }
            callback.onResult(jsonObject, null);
        } else {
            Logger.logError("RestServiceClient.requestStoreItemCollectionData: Error receiving SIC data!");
            callback.onResult(null, error);
        }
    }

    StoreItemCollectionJsonCallback(ResponseCallback callback)
    {
        super();
        this.callback = callback;
    }
    
    final ResponseCallback callback;
}
