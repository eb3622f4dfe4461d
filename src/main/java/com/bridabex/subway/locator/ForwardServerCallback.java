/*
 * Turns a server geocoding reply, a JSON object carried in the message, into a LocationInfo
 * through GoogleGeocoder.parsePlacemarkJson. A usable placemark is reported to the wrapped handler
 * as a Success message holding a GeocodeResult; otherwise a code-0 message is sent.
 */
package com.bridabex.subway.locator;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ForwardServerCallback implements Handler.Callback {
    final Handler handler;

    ForwardServerCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final boolean handleMessage(Message pastMessage) {
        List<LocationInfo> geocodeResult = new ArrayList();
        if (pastMessage.what > GeocodeResultCode.Exception.getCode()) {
            // A success code with a null payload returns here without sending anything on to
            // handler.
            if (pastMessage.obj == null) {
                return false;
            }

            LocationInfo placemark = GoogleGeocoder.parsePlacemarkJson(((JSONObject) pastMessage.obj).toString());
            geocodeResult.add(placemark);
        }

        if (geocodeResult.size() > 0 && geocodeResult.get(0) != null) {
            // The address is valid.
            Message finalResultMessage = new Message();
            // Only the single parsed placemark is wrapped; it is already known to be non-null.
            GeocodeResult geocodeResult1 = new GeocodeResult((LocationInfo) geocodeResult.get(0));
            finalResultMessage.obj = geocodeResult1;
            finalResultMessage.what = GeocodeResultCode.Success.getCode();
            this.handler.sendMessage(finalResultMessage);
        } else {
            // What 0 equals the Exception code, so a ForwardChainCallback receiving it tries the
            // next provider.
            this.handler.sendEmptyMessage(0);
        }

        return false;
    }
}
