/*
 * Runs one GET on its own thread against the plain service URL with url appended as the path. It
 * hands the pair returned by RestServiceClient.doGet to the callback.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.settings.SettingsStore;

/** Worker thread for startServiceRequest.  */
final class ServiceRequestThread
        extends Thread
{
    @Override
    public final void run()
    {
        String path=url;
        ResponseCallback callback=this.callback;
        // Element 0 of the returned array holds the data and element 1 the error, as read below.
        String[] responseData = RestServiceClient.doGet(SettingsStore.getInstance().getSubwayServiceUrl() + path, null, null);
        String data = responseData[0];
        String error = responseData[1];
        // The callback runs on this worker thread, not on the thread that started it.
        callback.onResult(data, error);
    }

    ServiceRequestThread(String url, ResponseCallback callback)
    {
        super();
        this.url = url;
        this.callback = callback;
    }
    
    final String url;
    final ResponseCallback callback;
}
