/*
 * Receives one forward-geocoding provider's reply. A success is passed on to the final handler;
 * anything else starts the next provider through GoogleGeocoder.geocodeChain, using the shrinking
 * provider list it shares with that method.
 */
package com.bridabex.subway.locator;

import android.os.Handler;
import android.os.Message;

import java.util.List;

final class ForwardChainCallback implements Handler.Callback {
    final Handler handler;

    final String address;

    /**
     * This is the same list object geocodeChain removed the current provider from, so it holds
     * only the providers not yet tried.
     */
    final List providers;

    ForwardChainCallback(Handler handler, String address, List providers) {
        this.handler = handler;
        this.address = address;
        this.providers = providers;
    }

    @Override
    public final boolean handleMessage(Message pastMessage) {
        // Only a code above Exception, that is Success, counts; Unknown (-1) or Exception (0)
        // leaves result null and moves on.
        GeocodeResult result = pastMessage.what > GeocodeResultCode.Exception.getCode() ? (GeocodeResult) pastMessage.obj : null;
        if (result != null) {
            Message finalResultMessage = new Message();
            finalResultMessage.what = GeocodeResultCode.Success.getCode();
            finalResultMessage.obj = result;
            handler.sendMessage(finalResultMessage);
        } else {
            GoogleGeocoder.geocodeChain(address, providers, handler);
        }

        // Returning false lets the Handler's own handleMessage run too, which does nothing for a
        // plain Handler.
        return false;
    }
}
