/*
 * On message code 1, deletes the stored current order, starts a fresh session order and shows the
 * my-order screen on the first tab. Other codes do nothing. It keeps a strong reference to the
 * order view and switches screens through that view's parentGroup.
 */
package com.bridabex.subway.myorder;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.ordering.SessionManager;

final class OrderDeleteHandler extends Handler {
    final OrderViewActivity orderView;

    OrderDeleteHandler(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (msg.what == 1) {
            final OrderEntityDao orderDAO = new OrderEntityDao();
            // The stored order is deleted before clearing the session, while getCurrentOrder() still
            // returns it.
            orderDAO.delete(SessionManager.getCurrentOrder());
            SessionManager.startNewOrder();
            // The first tab is selected before the my-order activity is placed through the parent
            // group.
            TabBarActivity.selectTab(0);
            final Intent intent = new Intent(orderView.parentGroup, MyOrderActivity.class);
            orderView.parentGroup.switchTab("MyOrderActivity", intent);
        }

    }

}
