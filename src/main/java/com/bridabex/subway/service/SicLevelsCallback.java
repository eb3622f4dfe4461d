/*
 * Sits between a raw service reply and its consumer. It parses the reply text in msg.obj into a
 * JSONArray, puts the array back into the message and passes the message on to callback. A reply
 * that doesn't parse goes unchanged to fallbackCallback, and a null message reaches the fallback
 * as null.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.utility.JsonHelper;

import org.json.JSONArray;

final class SicLevelsCallback
        implements Handler.Callback
{
    @Override
    public final boolean handleMessage(Message msg)
    {
        Handler.Callback fb;
        if(msg != null) {
            Handler.Callback h = callback;
            // When callback is null, a non-null message is dropped and the fallback isn't called
            // either.
            if(h != null) {
                JSONArray jsonObject = JsonHelper.parseArray((String)msg.obj);
                if(jsonObject != null) {
                    // The same Message object is reused, so the consumer reads a JSONArray from
                    // obj where the raw string was.
                    msg.obj = jsonObject;
                    h.handleMessage(msg);
                } else if((fb = fallbackCallback) != null) {
                    fb.handleMessage(msg);
                }
            }
        } else if((fb = fallbackCallback) != null) {
            fb.handleMessage(null);
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    SicLevelsCallback(Handler.Callback callback, Handler.Callback fallbackCallback)
    {
        this.callback = callback;
        this.fallbackCallback = fallbackCallback;
    }
    
    final Handler.Callback callback;
    final Handler.Callback fallbackCallback;
}
