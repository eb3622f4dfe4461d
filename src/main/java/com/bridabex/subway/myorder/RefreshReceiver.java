package com.bridabex.subway.myorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridabex.subway.utility.Logger;

/**
 * Every broadcast triggers checkAndLoadSicUpdateWithOverlay, and the intent's contents are ignored. The
 * callback then reloads the order.
 */
final class RefreshReceiver extends BroadcastReceiver {
    final OrderViewActivity orderView;

    RefreshReceiver(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        Logger.logVerbose("onReceive");

        orderView.checkAndLoadSicUpdateWithOverlay(new RefreshResponseCallback(this));
    }

}
