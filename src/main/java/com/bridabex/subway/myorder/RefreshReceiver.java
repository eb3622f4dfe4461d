package com.bridabex.subway.myorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridabex.subway.utility.Logger;

/**
 * Every broadcast triggers checkAndLoadSicUpdate, and the intent's contents are ignored. The
 * callback then clears the current activity.
 */
final class RefreshReceiver extends BroadcastReceiver {
    final OrderViewActivity orderView;

    RefreshReceiver(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        Logger.logVerbose("onReceive");

        orderView.checkAndLoadSicUpdate(new RefreshResponseCallback(this));
    }

}
