/*
 * Fetches one store record with RestServiceClient.storeByKey on its own thread. It sends the
 * result to the handler as a new Message whose obj is the store JSONObject, or null when nothing
 * came back.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

final class StoreByKeyThread
        extends Thread
{
    @Override
    public final void run()
    {
        JSONObject storeObject = RestServiceClient.storeByKey(url, includeExceptions);
        
        // A fresh Message has what 0, so receivers tell success from failure only by obj being
        // non-null.
        Message localMessage = new Message();
        if(storeObject != null) {
            localMessage.obj = storeObject;
            // The handler delivers the message on its own looper's thread, not on this worker
            // thread.
            handler.sendMessage(localMessage);
        } else {
            localMessage.obj = null;
            handler.sendMessage(localMessage);
        }
    }

    StoreByKeyThread(String url, boolean includeExceptions, Handler handler)
    {
        super();
        this.url = url;
        this.includeExceptions = includeExceptions;
        this.handler = handler;
    }
    
    final String url;
    final boolean includeExceptions;
    final Handler handler;
}
