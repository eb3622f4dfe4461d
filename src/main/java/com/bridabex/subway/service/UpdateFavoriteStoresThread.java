/*
 * Sends the customer's favorite store keys to the secure service's /Profile/FavoriteStores path on
 * its own thread. The list is copied into a JSONArray and posted with a header built from the
 * customer's credentials. On HTTP 200 with a body, the body is cleaned, parsed into a JSONObject
 * and passed to the callback in a Message with what 0. Any other status, a missing body or any
 * exception leads to callback.handleMessage(null). The callback runs on this worker thread, and
 * exactly one of these calls happens per run.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.ordering.Customer;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.JsonHelper;
import com.bridabex.subway.utility.Logger;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** Worker thread for updateFavoriteStoresAsync.  */
final class UpdateFavoriteStoresThread
        extends Thread
{
    @Override
    public final void run()
    {
        JsonHelper jsonHelper = new JsonHelper();
        
        List favoriteStoreKeys = stores;
        JSONArray dataJson = new JSONArray();
        // Elements of the raw List are put into the array as they are, so the keys keep their own
        // JSON types.
        for(Object element : favoriteStoreKeys) {
            dataJson.put(element);
        }
        String subwayServiceUrl = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/Profile/FavoriteStores";
        try
        {
            // The header is named BasicAuthentication and carries the customer's getCredentials
            // value as it is.
            final HttpResponse response = RestServiceClient.postJsonArray(subwayServiceUrl, dataJson, new BasicHeader("BasicAuthentication", credentials.getCredentials()));
            // Only status 200 counts as success. For example, 201 or 204 falls through to the null
            // callback below.
            if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK) {
                final HttpEntity entity = response.getEntity();
                if(entity != null) {
                    final String jsonString = EntityUtils.toString(entity);
                    // The \p{C} class covers control, format, private-use, unassigned and
                    // surrogate characters. A leading byte order mark U+FEFF is a format character
                    // and is stripped before parsing.
                    final String jsonData = jsonString.replaceAll("\\p{C}", ""); // removes invalid characters from the web service response
                    final JSONObject jsonObj = new JSONObject(jsonData);
                    Message msg = new Message();
                    msg.obj = jsonObj;
                    msg.what = 0;
                    callback.handleMessage(msg);
                    // Returning keeps the failure call below from also running.
                    return;
                }
            }
            callback.handleMessage(null);
        }
        catch(Exception e)
        {
            Logger.logError(
                    "Error calling RestServiceClient.favoriteStoresUsingCredentials" + " Method params: " +
                    Arrays.toString(new Object[] {credentials, callback}), e
            );
            // This also catches a JSONException from unparsable body text, so the callback hears
            // null rather than nothing.
            callback.handleMessage(null);
        }
    }

    UpdateFavoriteStoresThread(List list, Customer customer, Handler.Callback callback)
    {
        super();
        stores = list;
        credentials = customer;
        this.callback = callback;
    }
    
    final List stores;
    final Customer credentials;
    final Handler.Callback callback;
}
