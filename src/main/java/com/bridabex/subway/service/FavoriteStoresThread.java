/*
 * Fetches the customer's favorite stores from the secure service's Profile/FavoriteStores path,
 * sending the customer's credentials in a BasicAuthentication header. The body is parsed as JSON
 * and handed to callback with what set to 0; a null body or a parse error hands it null instead.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.ordering.Customer;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;

import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/** Worker thread for favoriteStoresAsync.  */
final class FavoriteStoresThread
        extends Thread
{
    @Override
    public final void run()
    {
        String subwayServiceUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Profile/FavoriteStores";
        
        try {
            final String response = RestServiceClient.getBodyWithHeader(subwayServiceUrl, new BasicHeader("BasicAuthentication", credentials.getCredentials()));

            if(response != null) {
                final JSONObject jsonObj = new JSONObject(response);
                Message msg = new Message();
                msg.obj = jsonObj;
                msg.what = 0;
                // callback is called directly, so it runs on this worker thread rather than on a
                // looper's, and it must accept a null message.
                callback.handleMessage(msg);
            } else {
                callback.handleMessage(null);
            }
        } catch(JSONException e) {
            // Logs the customer and callback objects through their string forms, along with the
            // error.
            Logger.logError(
                    "Error calling RestServiceClient.favoriteStoresUsingCredentials JSONException" + " Method params: " +
                    Arrays.toString(new Object[] {credentials, callback}), e
            );
            callback.handleMessage(null);
        }
    }

    FavoriteStoresThread(Customer customer, Handler.Callback callback)
    {
        super();
        credentials = customer;
        this.callback = callback;
    }
    
    final Customer credentials;
    final Handler.Callback callback;
}
