/*
 * Turns fling gestures into horizontal swipe actions. onFling compares the start and end X of the
 * gesture and posts the matching Runnable to the activity's UI thread. A swipe with a null action
 * is still consumed, and any exception is logged with the event arguments.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bridabex.subway.utility.Logger;

import java.util.Arrays;

public final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

    final Utilities callbacks;
    Runnable leftSwipeAction = null;
    Runnable rightSwipeAction = null;
    Activity activity = null;

    public SwipeDetector(Utilities callbacks, Activity activity, Runnable leftSwipeAction, Runnable rightSwipeAction)
    {
        this.callbacks = callbacks;
        this.leftSwipeAction = leftSwipeAction;
        this.rightSwipeAction = rightSwipeAction;
        this.activity = activity;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A left swipe needs more than 50 pixels of leftward travel and a horizontal speed
            // above 100; e.g. X from 300 to 200 at velocityX -400 runs leftSwipeAction.
            if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 100) {
                if(this.leftSwipeAction != null) {
                    activity.runOnUiThread(this.leftSwipeAction);
                }
                return true;
            }
            else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 100) {
                if(this.rightSwipeAction != null) {
                    activity.runOnUiThread(this.rightSwipeAction);
                }
                return true;
            }
        }
        catch (final Exception e) {
            // Exceptions, such as one from a null first event, are logged here and the fling is
            // then reported unhandled.
            Logger.logError("Error .SwipeDetector.onFling Method params:" + Arrays.toString(new Object[] {e1, e2, Float.valueOf(velocityX), Float.valueOf(velocityY)}), e);
        }

        // Short or mostly vertical flings fall through, so the detector is told they were not
        // consumed.
        return false;
    }
}
