/*
 * Loads DefaultStore.txt from the app assets as JSON on a worker thread and sends it to handler as
 * the message obj, with what left at 0.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.utility.JsonHelper;

import org.json.JSONObject;

final class DefaultStoreThread
        extends Thread
{
    @Override
    public final void run()
    {
        JSONObject storeObject = JsonHelper.loadJsonFromAssets("DefaultStore.txt");
        
        Message localMessage = new Message();
        if(storeObject != null) {
            localMessage.obj = storeObject;
            handler.sendMessage(localMessage);
        } else {
            // The handler receives a message on this path too, so it must test obj for null.
            localMessage.obj = null;
            handler.sendMessage(localMessage);
        }
    }

    DefaultStoreThread(Handler handler)
    {
        super();
        this.handler = handler;
    }
    
    final Handler handler;
}
