/*
 * Receives one reverse-geocoding provider's reply. It sends a Success message with the
 * AddressResult to the final handler, or calls GoogleGeocoder.reverseGeocodeChain to try the next
 * provider from the shared, shrinking list.
 */
package com.bridabex.subway.locator;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.util.List;

final class ReverseChainCallback implements Handler.Callback {
    final Handler handler;

    final Location location;

    /**
     * This is the same list object reverseGeocodeChain removed the current provider from.
     */
    final List providers;

    ReverseChainCallback(Handler handler, Location location, List providers) {
        this.handler = handler;
        this.location = location;
        this.providers = providers;
    }

    @Override
    public final boolean handleMessage(Message pastMessage) {
        // The payload must be an AddressResult whenever the code is above Exception; Unknown and
        // Exception replies leave result null.
        AddressResult result = pastMessage.what > GeocodeResultCode.Exception.getCode() ? (AddressResult) pastMessage.obj : null;
        if (result != null) {
            Message finalResultMessage = new Message();

            finalResultMessage.what = GeocodeResultCode.Success.getCode();
            finalResultMessage.obj = result;
            handler.sendMessage(finalResultMessage);
        } else {
            GoogleGeocoder.reverseGeocodeChain(location, providers, handler);
        }

        return false;
    }
}
