package com.bridabex.subway.buildmeal;

import android.content.DialogInterface;

import com.bridabex.subway.baseclasses.CartViewActivity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.BottomBarController;

final class BuildViewActivity$9
        implements android.content.DialogInterface.OnClickListener {

    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.dismiss();
        // Drops the selected tag and current order item before closing.
        BottomBarController.selectedTag = "";
        SessionManager.setCurrentOrderItem((OrderItemEntity) null);
        if (BuildViewActivity.platterInfo != null) {
            // A platter with child items reports through buildViewCallback when set, without
            // finishing here, else result 1; an empty platter finishes with result 3.
            if (BuildViewActivity.platterInfo.orderItem.childOrderMenuItems.size() > 0) {
                if (CartViewActivity.buildViewCallback != null) {
                    CartViewActivity.buildViewCallback.onBuildClosed(activity, true);
                } else {
                    activity.setResult(1);
                    activity.finish();
                }
            } else {
                activity.setResult(3);
                activity.finish();
            }
            // Both statics are cleared on every platter path, so they never outlive this close.
            BuildViewActivity.platterInfo = null;
            CartViewActivity.buildViewCallback = null;
        } else {
            // No platter: always result 1.
            activity.setResult(1);
            activity.finish();
            return;
        }
    }

    BuildViewActivity$9(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
