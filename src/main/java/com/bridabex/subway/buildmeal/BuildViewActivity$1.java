package com.bridabex.subway.buildmeal;

import android.view.MotionEvent;
import android.view.View;

import com.bridabex.subway.Utilities;

/**
 * Closes the build screen's list touch handling; a new handler is attached per activity.
 */
final class BuildViewActivity$1
        implements View.OnTouchListener {
    BuildViewActivity$1(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
            // Action 1 is ACTION_UP; the list check is skipped while listScroller is still
            // scrolling.
            case 1:
                if (!activity.listScroller.isScrolling()) {
                    Utilities.getInstance();
                    Utilities.isTouchInsideList(activity.foodListView, motionevent);
                }
                break;

            // Action 2 is ACTION_MOVE; every move posts message 27 to listScroller.
            case 2:
                activity.listScroller.sendEmptyMessage(27);
                break;

            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the list view still handles it.
        return false;
    }

    final BuildViewActivity activity;
}
