/*
 * Routes any message to checkout, ignoring its contents. Customers with stored credentials go
 * through checkout sign-in first, and others proceed to checkout directly.
 */
package com.bridabex.subway.myorder;

import android.app.Activity;
import android.os.Message;

import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.ordering.SessionManager;

final class SessionCheckHandler extends WeakActivityHandler {
    final OrderViewActivity orderView;

    SessionCheckHandler(final OrderViewActivity _orderview, final Activity activity) {
        super(activity);
        orderView = _orderview;
    }

    @Override
    public final void handleActivityMessage(final Message msg) {
        if (SessionManager.getCustomer().hasCredentials()) {
            orderView.startCheckoutSignIn();
        } else {
            orderView.proceedToCheckout();
        }
    }

}
