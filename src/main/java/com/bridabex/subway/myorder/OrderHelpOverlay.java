/*
 * Shows a help overlay at most once per order. It records a marker in the order's flags string and
 * saves the order. Showing or hiding happens on the UI thread through HelpShowRunnable, and a
 * touch listener lets the user dismiss the view.
 */
package com.bridabex.subway.myorder;

import android.app.Activity;
import android.view.View;

import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.settings.LegacySettings;

public final class OrderHelpOverlay {

    static public String myOrderHelpShownFlag = "$MyOrderHelpShown";
    static public String buildHelpShownFlag = "$BuildHelpShownFlag";
    static public String surveyHelpShownFlag = "$SurveyHelpShownFlag";
    static public String locatorHelpShownFlag = "$LocatorHelpShownFlag";
    static public String signOnHelpShownFlag = "$SignOnHelpShownFlag";

    static public void showHelpOnce(final Activity activity, final View view, final OrderEntity order, final String flag) {
        boolean shouldShow = false;

        if (LegacySettings.isAutoHelp() && order != null && flag != null) {
            // contains is a substring test, so a flag that appears inside another stored flag
            // counts as already shown.
            shouldShow = !order.flags.contains(flag);
            if (shouldShow) {
                // Markers are joined with no separator, for example
                // "$MyOrderHelpShown$BuildHelpShownFlag".
                order.flags = order.flags + flag;
                final OrderEntityDao orderDAO = new OrderEntityDao();
                orderDAO.update(order);
            }
        }

        // This runs even when shouldShow is false, so that the view is hidden.
        activity.runOnUiThread(new HelpShowRunnable(shouldShow, view, activity));
        view.setOnTouchListener(new HelpDismissTouchListener(view));
    }

}
