/*
 * Asks the plain service URL to email a customer about a store event, on its own thread. The three
 * values are formatted into the path as they are, and the body is fetched with
 * RestServiceClient.getBody. The outcome goes to the handler as an empty message: what 1 for a
 * non-null body, and what 0 when the body is null or the call threw.
 */
package com.bridabex.subway.service;

import android.os.Handler;

import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;

final class NotifyByEmailThread
        extends Thread
{
    @Override
    public final void run()
    {
        String notifyByEmailUrl = String.format("/NotifyByEmail/%s/Store/%s/Event/%s",customerEmail, storeId, eventName);
        String subwayServiceUrl = SettingsStore.getInstance().getSubwayServiceUrl() + notifyByEmailUrl;
        String serviceResponse = null;
        try {
            serviceResponse = RestServiceClient.getBody(subwayServiceUrl);
        } catch(Exception e) {
            // A failure is only logged, so serviceResponse stays null and the handler still gets a
            // what of 0.
            Logger.logError(
                    "Error calling RestServiceClient.notifyByEmail" + " Method params: " +
                    Arrays.toString(new Object[] {customerEmail, storeId, eventName, handler}), e
            );
        }
        // The handler is always messaged, so a waiting caller hears back on both success and
        // failure.
        handler.sendEmptyMessage(serviceResponse == null ? 0 : 1);
    }

    NotifyByEmailThread(String customerEmail, String storeId, String eventName, Handler handler)
    {
        super();
        this.customerEmail = customerEmail;
        this.storeId = storeId;
        this.eventName = eventName;
        this.handler = handler;
    }
    
    final String customerEmail;
    final String storeId;
    final String eventName;
    final Handler handler;
}
