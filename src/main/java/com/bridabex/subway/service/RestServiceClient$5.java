package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.utility.JsonHelper;

import org.json.JSONObject;

final class RestServiceClient$5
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
            localMessage.obj = null;
            handler.sendMessage(localMessage);
        }
    }

    RestServiceClient$5(Handler handler)
    {
        super();
        this.handler = handler;
    }
    
    final Handler handler;
}
