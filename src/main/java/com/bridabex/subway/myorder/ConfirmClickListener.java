package com.bridabex.subway.myorder;

import android.content.DialogInterface;

/**
 * Discards pending order changes whichever dialog button was pressed.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final OrderViewActivity orderView;

    ConfirmClickListener(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        orderView.loadOrder();
    }
}
