/*
 * Posts kvpData as JSON to the secure service's GetAddressGeocode path on its own thread and
 * reports to handler. Success carries the parsed JSONObject as obj; the Exception code carries no
 * object. Replies go through handler, so they are handled on that handler's thread rather than
 * here.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.locator.GeocodeResultCode;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

final class AddressGeocodeThread
        extends Thread
{
    @Override
    public final void run()
    {
        String servicePath = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/GetAddressGeocode";
        JSONObject geocodeData = null;
        try
        {
            HttpResponse response = RestServiceClient.postJson(servicePath, kvpData);
            if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK) {
                final HttpEntity entity = response.getEntity();
                if(entity != null) {
                    final String data = EntityUtils.toString(entity);
                    // \p{C} strips every Unicode control or format character, line breaks
                    // included, before parsing; a body that still isn't JSON throws and ends in
                    // the catch.
                    final String dataCheck = data.replaceAll("\\p{C}", ""); // removes invalid characters from the web service response
                    geocodeData = new JSONObject(dataCheck);
                    Logger.logVerbose("getAddressGeocode:RESPONSE_OK=" + geocodeData.toString());
                }
            }
            final Message localMessage = new Message();
            if(geocodeData == null) {
                // Reached on any status other than 200, or on a 200 with no entity.
                handler.sendEmptyMessage(GeocodeResultCode.Exception.getCode());
                return;
            } else {
                localMessage.obj = geocodeData;
                localMessage.what = GeocodeResultCode.Success.getCode();
                handler.sendMessage(localMessage);
            }
        } catch(Exception e) {
            // Any failure, including a null response or a JSON parse error, is reported with the
            // same Exception code as a bad status.
            Logger.logVerbose("getAddressGeocode: Method params: " + e.getMessage());
            handler.sendEmptyMessage(GeocodeResultCode.Exception.getCode());
        }
    }

    AddressGeocodeThread(JSONObject kvpData2, Handler handler)
    {
        super();
        this.kvpData = kvpData2;
        this.handler = handler;
    }
    
    final JSONObject kvpData;
    final Handler handler;
    
}
