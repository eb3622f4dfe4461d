package com.bridabex.subway.myorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.WeakActivityHandler;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.ordering.SessionManager;

/**
 * Runs only when what is 1. It removes the stored order, starts a new order with startNewOrder(true),
 * and returns to the first tab's my-order screen.
 */
final class OrderSubmitHandler extends WeakActivityHandler {
    final OrderViewActivity orderView;

    OrderSubmitHandler(final OrderViewActivity _orderview, final Activity activity) {
        super(activity);
        orderView = _orderview;
    }

    @Override
    public final void handleActivityMessage(final Message msg) {
        if (msg.what == 1) {

            final OrderEntityDao orderDAO = new OrderEntityDao();
            // The order is deleted from storage before the session is cleared, while getCurrentOrder()
            // still returns it.
            orderDAO.delete(SessionManager.getCurrentOrder());
            SessionManager.startNewOrder(true);
            TabBarActivity.selectTab(0);
            final Intent intent = new Intent(orderView.parentGroup, MyOrderActivity.class);

            orderView.parentGroup.switchTab("MyOrderActivity", intent);
        }

    }

}
