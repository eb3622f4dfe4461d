/*
 * Adapts a Handler.Callback so that a null message or a null delegate is skipped, and always
 * returns false so the message counts as unhandled.
 */
package com.bridabex.subway.service;

import android.os.Handler;
import android.os.Message;

final class CallbackWrapper implements Handler.Callback {
    final StoreService storeService;
    final Handler.Callback callback;

    CallbackWrapper(StoreService storeService, Handler.Callback callback) {
        this.storeService = storeService;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message != null && callback != null) {
            callback.handleMessage(message);
        }
        return false;
    }
}
