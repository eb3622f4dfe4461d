package com.bridabex.subway.myorder;

import com.bridabex.subway.service.ResponseCallback;

/**
 * Reaches the order view through the receiver and reloads its order, ignoring the result
 * and error.
 */
final class RefreshResponseCallback extends ResponseCallback {
    final RefreshReceiver receiver;

    RefreshResponseCallback(final RefreshReceiver _receiver) {
        receiver = _receiver;
    }

    @Override
    public final void onResult(final Object obj, final Object objEx) {
        receiver.orderView.loadOrder();
    }

}
