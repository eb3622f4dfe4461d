package com.bridabex.subway.myorder;

import android.content.DialogInterface;

/**
 * Reloads the order view from the session order, dropping changes not yet applied, whichever
 * dialog button was pressed.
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
