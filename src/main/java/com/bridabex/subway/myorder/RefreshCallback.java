package com.bridabex.subway.myorder;

import com.bridabex.subway.service.ResponseCallback;

/**
 * Reloads the order view once a response arrives. The result and error are
 * ignored.
 */
final class RefreshCallback extends ResponseCallback {
    final OrderViewActivity orderView;

    RefreshCallback(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void onResult(final Object obj, final Object objEx) {
        orderView.loadOrder();
    }

}
