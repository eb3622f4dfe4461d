/*
 * Signs the customer in again with the stored email and password behind a progress dialog, then
 * proceeds to checkout. The dialog is kept on the order view, where onPostExecute dismisses it.
 */
package com.bridabex.subway.myorder;

import android.app.Activity;

import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.service.Localizer;

final class ValidateOrderTask extends BackgroundTask {
    final OrderViewActivity orderView;

    ValidateOrderTask(final OrderViewActivity _orderview, final String message, final Activity activity) {
        super(message, activity);
        orderView = _orderview;
    }

    @Override
    public final void onPreExecute() {
        orderView.dialog = Utilities.getInstance().showInProgressDialog(orderView.getParent(), Localizer.translate("Validating...", "Validating..."));
    }

    @Override
    public final void doInBackground() {
        // The sign-in outcome is not read here, and onPostExecute proceeds to checkout in every
        // case.
        AccountSync.signIn(SessionManager.getCustomer().getEmail(), SessionManager.getCustomer().getPassword(), null);
    }

    @Override
    public final void onPostExecute() {
        orderView.dialog.dismiss();
        orderView.proceedToCheckout();
    }

}
