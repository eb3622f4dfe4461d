/*
 * Runs on the timer's thread when a delayed item comes due. It either opens the item's target in
 * the current activity on the UI thread or, with no activity, shows a system notification with the
 * item's message. Then it cancels the item with the application.
 */
package com.bridabex.subway;

import com.bridabex.subway.service.RemoteNotificationHandler;
import com.bridabex.subway.utility.SyncNotifier;
import com.bridabex.subway.utility.DelayedTask;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
    DelayedTask item;
    private boolean repeating;
    public RefreshTimerTask(DelayedTask t) {
        super();
        this.item = t;
        this.repeating = true;
    }

    @Override
    public final void run() {
        if(SubwayApplication.currentActivity != null) {
            SubwayApplication.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Checked again because the current activity may be cleared between posting
                    // this runnable and its run.
                    if(SubwayApplication.currentActivity != null) {
                        RemoteNotificationHandler.getInstance().openNotificationTarget (SubwayApplication.currentActivity, item);
                    }
                    else {
                        SyncNotifier.showNotification (SubwayApplication.appContext, item.message);
                    }
                }
            });
        }
        else {
            SyncNotifier.showNotification(SubwayApplication.appContext, this.item.message);
        }

        if(repeating) {
            // Runs on the timer thread right after posting, so it may run before the UI-thread
            // runnable above.
            SubwayApplication.cancelTask(this.item);
        }
    }
}
