/*
 * Removes one order item when a dialog button is pressed, whichever button it was, and then
 * redraws the order rows.
 */
package com.bridabex.subway.myorder;

import android.content.DialogInterface;

import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.ordering.SessionManager;

final class DeleteItemClickListener implements DialogInterface.OnClickListener {
    final OrderViewActivity orderView;
    final OrderItemEntity item;

    DeleteItemClickListener(final OrderViewActivity _orderview, final OrderItemEntity _item) {
        orderView = _orderview;
        item = _item;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The item goes to deleteOrderItem first, then leaves the session order's item list, and
        // only then are the rows rebuilt.
        OrderViewActivity.deleteOrderItem(item);
        SessionManager.getCurrentOrder().orderItems.remove(item);
        orderView.buildOrderViews();
    }
}
