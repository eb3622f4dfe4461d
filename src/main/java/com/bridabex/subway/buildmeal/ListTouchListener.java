package com.bridabex.subway.buildmeal;

import java.util.TimerTask;

/**
 * Runs on the timer's thread and only sends message 1 to the scroller. It does this only while the
 * activity is not destroyed, is active (resumed), has auto-scroll on, and has a scroller.
 */
final class ListTouchListener extends TimerTask {
    final BuildViewActivity activity;

    private ListTouchListener(BuildViewActivity activity) {
        this.activity = activity;
    }

    ListTouchListener(BuildViewActivity activity, byte ignored) {
        this(activity);
    }

    @Override
    public final void run() {
        if (!activity.destroyed && activity.listScroller != null
                && activity.active && activity.autoScroll) {
            activity.listScroller.sendEmptyMessage(1);
        }
    }
}
