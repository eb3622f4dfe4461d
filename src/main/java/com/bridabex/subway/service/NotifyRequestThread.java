/*
 * Posts kvpData as JSON to the secure service's /NotifyRequest path on its own thread. The handler
 * gets an empty message: what 1 whenever postJson returned a response, whatever its status code,
 * and what 0 when it threw.
 */
package com.bridabex.subway.service;

import android.os.Handler;

import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

final class NotifyRequestThread
        extends Thread
{

    @Override
    public final void run()
    {
        String apiPath = SettingsStore.getInstance().getSecureSubwayServiceUrl() + "/NotifyRequest";
        HttpResponse response = null;
        try {
            response = RestServiceClient.postJson(apiPath, kvpData);
        } catch(final Exception e) {
            Logger.logError(
                    "Error calling RestServiceClient.notifyByEmail" + " Method params: " +
                            Arrays.toString(new Object[] {kvpData, handler}), e
            );
        }
        // A null response here means only that postJson threw or returned null. An HTTP error
        // reply still counts as 1.
        handler.sendEmptyMessage(response == null ? 0 : 1);
    }

    NotifyRequestThread(JSONObject kvpData, Handler handler)
    {
        super();
        this.kvpData = kvpData;
        this.handler = handler;
    }
    
    final JSONObject kvpData;
    final Handler handler;
}
