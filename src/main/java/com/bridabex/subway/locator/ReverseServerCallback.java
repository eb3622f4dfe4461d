/*
 * Passes each server reverse-geocoding reply through GoogleGeocoder.parseReverseGoogleResponse and
 * forwards the resulting message, whatever its code, to the wrapped chain handler.
 */
package com.bridabex.subway.locator;

import android.os.Handler;
import android.os.Message;

final class ReverseServerCallback implements Handler.Callback {
    final Handler handler;

    ReverseServerCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final boolean handleMessage(Message pastMessage) {
        Message ar = GoogleGeocoder.parseReverseGoogleResponse(pastMessage);
        this.handler.sendMessage(ar);
        return false;
    }
}
