/*
 * Rebuilds the order view's rows from the current order when run, and holds a strong reference to
 * that view.
 */
package com.bridabex.subway.myorder;

final class DelayedReloadRunnable implements Runnable {
    final OrderViewActivity orderView;

    DelayedReloadRunnable(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void run() {
        orderView.buildOrderViews();
    }
}
