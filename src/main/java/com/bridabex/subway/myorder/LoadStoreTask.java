/*
 * Saves the session order's changes in the background while a progress dialog is shown. It then
 * dismisses that dialog and calls an optional callback. The dialog is created in onPreExecute and
 * dismissed in onPostExecute.
 */
package com.bridabex.subway.myorder;

import android.app.Activity;
import android.app.Dialog;

import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.ResponseCallback;

final class LoadStoreTask extends BackgroundTask {
    private Dialog dialog;
    final OrderViewActivity orderView;
    final ResponseCallback callback;

    LoadStoreTask(final OrderViewActivity _orderview, final String message, final Activity activity, final ResponseCallback _callback) {
        super(message, activity);
        orderView = _orderview;
        callback = _callback;
    }

    @Override
    public final void onPreExecute() {
        // A new dialog is made only when none exists or the earlier one is no longer showing. The
        // second half of the condition amounts to "not showing".
        if (dialog == null || dialog != null && !dialog.isShowing()) {
            dialog = Utilities.getInstance().showInProgressDialog(orderView.getParent(), Localizer.translate("Loading Store Data...", "Loading Store Data..."));
        }
    }

    @Override
    public final void doInBackground() {
        OrderStoreHelper.saveOrderChanges(SessionManager.getCurrentOrder(), orderView);
    }

    @Override
    public final void onPostExecute() {
        // This relies on onPreExecute having already assigned dialog.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (callback != null) {
            // The callback receives a null result and a null error, so it gets no detail about how
            // the save went.
            callback.onResult(null, null);
        }
    }

}
