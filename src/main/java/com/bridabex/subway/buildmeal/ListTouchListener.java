package com.bridabex.subway.buildmeal;

import java.util.TimerTask;

/**
 * Runs on the timer's thread and only sends message 1 to the scroller. It does this only while the
 * activity is not paused, is visible and focused, and has a scroller.
 */
final class ListTouchListener extends TimerTask {
    final BuildViewActivity activity;

    private ListTouchListener(BuildViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.isPaused && activity.listScroller != null
                && activity.isVisible && activity.windowFocused) {
            activity.listScroller.sendEmptyMessage(1);
        }
    }
}
