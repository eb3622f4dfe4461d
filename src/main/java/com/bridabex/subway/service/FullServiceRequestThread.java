/*
 * Runs one service request on a worker thread and hands the body to callback. The base URL is the
 * secure or the plain service URL, as usePrimaryBaseUrl selects, with servicePath appended.
 * requestType 1 sends a GET and 2 posts jsonData; a success arrives as a message whose obj is the
 * body string and whose what is 1. A missing body, a non-200 POST or a caught failure gives
 * callback a null message instead, and callback runs on this thread, not through a Handler.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/** Worker thread for requestServiceAsyncFull.  */
final class FullServiceRequestThread
        extends Thread
{
    @Override
    public final void run()
    {
        // For example, usePrimaryBaseUrl true and servicePath "/Profile" give the secure service
        // URL followed by "/Profile".
        String baseUrl = usePrimaryBaseUrl ? SettingsStore.getInstance().getSecureSubwayServiceUrl() : SettingsStore.getInstance().getSubwayServiceUrl();
        String subwayServiceUrl = baseUrl + servicePath;
        
        BasicHeader header = null;
        // With a null token no header is built, and null is passed as the header to the client
        // calls.
        if (authToken != null) {
            header = new BasicHeader("BasicAuthentication", authToken);
        }
        try {
            // Any requestType other than 1 or 2 falls through every branch and never calls
            // callback.
            if (requestType == 1) { // GET
                String response = RestServiceClient.getBodyWithHeader(subwayServiceUrl, header);
                
                if(response != null) {
                    Message msg = new Message();
                    msg.obj = response;
                    msg.what = 1;
                    callback.handleMessage(msg);
                    return;
                }
                else {
                    callback.handleMessage(null);
                    return;
                }
            } else if (requestType == 2) {// POST
                HttpResponse response = RestServiceClient.postJsonString(subwayServiceUrl, jsonData, header);
                
                if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK) {
                    HttpEntity entity = response.getEntity();
                    if(entity != null) {
                        String data = EntityUtils.toString(entity);
                        // \p{C} drops Unicode control and format characters, line breaks included;
                        // only this POST path cleans the body, not the GET path.
                        data = data.replaceAll("\\p{C}", ""); // removes invalid characters from the web service response
                        Message message = new Message();
                        message.obj = data;
                        message.what = 1;
                        callback.handleMessage(message);
                        return;
                    }
                }
                // A non-200 status, or a 200 with no entity, ends here.
                callback.handleMessage(null);
            }
        }
        catch(ClientProtocolException e)
        {
            // The log lists the path, request type, URL choice, JSON body and callback; each
            // caught kind of exception ends with a null message to callback.
            Logger.logError(
                    "Error calling RestServiceClient.asyncServiceRequest ClientProtocolException" + " Method params: " +
                    Arrays.toString(new Object[] {servicePath, requestType, usePrimaryBaseUrl, jsonData, callback}), e
            );
            callback.handleMessage(null);
        }
        catch(IOException e)
        {
            Logger.logError(
                    "Error calling RestServiceClient.asyncServiceRequest IOException" + " Method params: " +
                    Arrays.toString(new Object[] {servicePath, requestType, usePrimaryBaseUrl, jsonData, callback}), e
            );
            callback.handleMessage(null);
        }
        catch(IllegalStateException e)
        {
            Logger.logError(
                    "Error calling RestServiceClient.asyncServiceRequest IllegalStateException" + " Method params: " +
                    Arrays.toString(new Object[] {servicePath, requestType, usePrimaryBaseUrl, jsonData, callback}), e
            );
            callback.handleMessage(null);
        }
    }

    FullServiceRequestThread(boolean flag, String path, String token, int requestType, Handler.Callback callback, String jsonData)
    {
        super();
        usePrimaryBaseUrl = flag;
        servicePath = path;
        authToken = token;
        this.requestType = requestType;
        this.callback = callback;
        this.jsonData = jsonData;
    }
    
    final boolean usePrimaryBaseUrl;
    final String servicePath;
    final String authToken;
    final int requestType;
    final Handler.Callback callback;
    final String jsonData;
}
