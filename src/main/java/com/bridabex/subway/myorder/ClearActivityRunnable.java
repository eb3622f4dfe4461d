package com.bridabex.subway.myorder;

/**
 * Runs loadOrder on the order view, to which it holds a strong reference.
 */
final class ClearActivityRunnable implements Runnable {
    final OrderViewActivity orderView;

    ClearActivityRunnable(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void run() {
        orderView.loadOrder();
    }

}
