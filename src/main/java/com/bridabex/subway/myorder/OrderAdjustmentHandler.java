package com.bridabex.subway.myorder;

import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.utility.OrderHelper;

import org.json.JSONObject;

/**
 * Receives the answer of OrderHelper.requestOrderAdjustments: what 1 on the checkout path, 0
 * otherwise; obj is the server's answer, or null when the request failed. The coupons and
 * promotions are kept on the order view and the totals applied to the order. On the checkout
 * path the promotions are offered first, and checkout follows.
 */
final class OrderAdjustmentHandler extends Handler {
    final OrderViewActivity orderView;
    final OrderGroupActivity parentGroup;

    OrderAdjustmentHandler(final OrderViewActivity _orderview, final OrderGroupActivity _parentGroup) {
        orderView = _orderview;
        parentGroup = _parentGroup;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // An answer that arrives after the view is hidden is discarded, leaving the order
        // untouched.
        if (!OrderViewActivity.isVisible) {
            return;
        }
        final JSONObject adjustments = (JSONObject) msg.obj;
        if (adjustments != null) {
            orderView.couponsJson = adjustments;
            orderView.orderAdjustments = adjustments.optJSONArray("promotions");
            // Sets sales tax, discount total and discounts, then recalculates the order.
            OrderStoreHelper.applyOrderTotals(adjustments);
        }
        orderView.updateTotals();

        if (msg.what == 1) {
            // Message 1 comes when no promotion is shown or after one is declined.
            OrderHelper.showPromotionsAndProceed(orderView.orderAdjustments, new Handler() {
                @Override
                public void handleMessage(final Message message) {
                    if (message.what == 1) {
                        orderView.proceedToCheckout();
                    }
                }
            }, parentGroup, false);
        }
    }
}
