/*
 * Handles message 1 by selecting the first tab and switching the host tab group to
 * MyOrderActivity. The activity's parent must be a TabGroupActivity, or the cast fails.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.settings.TabGroupActivity;

public final class OrderNavigationHandler extends Handler {
    Activity activity;
    public OrderNavigationHandler(Activity activ) {
        super();
        this.activity = activ;
    }

    public final void handleMessage(Message message) {
        if(message.what == 1) {
            TabBarActivity.selectTab(0);
            Intent intent = new Intent(this.activity, MyOrderActivity.class);
            ((TabGroupActivity)this.activity.getParent()).switchTab("MyOrderActivity", intent);
        }
    }
}
