package com.bridabex.subway.myorder;

import com.bridabex.subway.service.ResponseCallback;

/**
 * Clears the order view's current activity once a response arrives. The result and error are
 * ignored.
 */
final class RefreshCallback extends ResponseCallback {
    final OrderViewActivity orderView;

    RefreshCallback(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void onResult(final Object obj, final Object objEx) {
        orderView.clearCurrentActivity();
    }

}
