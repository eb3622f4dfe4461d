/*
 * Fetches sales tax and promotions for the session order in the background. The results are stored
 * on the order and the view, then totals are applied and the display refreshed. Results are
 * written only while OrderViewActivity.isVisible is set. Exceptions in the background step are
 * logged and leave adjustments null.
 */
package com.bridabex.subway.myorder;

import android.app.Activity;

import com.bridabex.subway.BackgroundTask;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.OrderStoreHelper;
import com.bridabex.subway.service.RestServiceClient;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import org.json.JSONObject;

final class RequestOrderAdjustmentsTask extends BackgroundTask {
    JSONObject adjustments;
    final OrderViewActivity orderView;

    RequestOrderAdjustmentsTask(final OrderViewActivity _orderview, final String message, final Activity activity) {
        super(message, activity);
        orderView = _orderview;
    }

    @Override
    public final void doInBackground() {
        try {
            // The email comes from the order settings. It falls back to the customer's email when
            // the settings are missing or their email is blank.
            String customerEmail = "";
            if (SessionManager.getCurrentOrder().settings != null) {
                customerEmail = SessionManager.getCurrentOrder().settings.customerEmail;
            }
            if (customerEmail.trim().equals("")) {
                customerEmail = SessionManager.getCustomer().getEmail();
            }

            adjustments = RestServiceClient.getSalesTaxForOrder(SessionManager.getCurrentOrder(), customerEmail, "MyOrder");
            // Values are written only when a response arrived and the view is visible.
            // recalculateOrder then works from the new tax and discount.
            if (adjustments != null && OrderViewActivity.isVisible) {
                orderView.orderAdjustments = adjustments.optJSONArray("promotions");
                // optDouble returns NaN when the key is absent.
                SessionManager.getCurrentOrder().salesTax = adjustments.optDouble("salesTax");
                SessionManager.getCurrentOrder().discountTotal = adjustments.optDouble("discountTotal");
                orderView.couponsJson = adjustments;

                OrderHelper.recalculateOrder(SessionManager.getCurrentOrder());
            }
        } catch (final Exception e) {
            Logger.logError("Error calling OrderViewActivity.RequestOrderAdjustments.doInBackground Method params: ", e);
        }

    }

    @Override
    public final void onPostExecute() {
        // adjustments stays null after a failed or empty request. In that case no totals are
        // applied, but the displayed totals are still refreshed while the view is visible.
        if (OrderViewActivity.isVisible) {
            if (adjustments != null) {
                OrderStoreHelper.applyOrderTotals(adjustments);
            }
            orderView.updateTotals();
        }

    }

    @Override
    public final void onPreExecute() {
    }

}
