package com.bridabex.subway.buildmeal;

import android.view.MotionEvent;
import android.view.View;

final class BuildViewActivity$18
        implements View.OnTouchListener {
    BuildViewActivity$18(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    public final boolean onTouch(View view, MotionEvent motionevent) {
        // Whether the touch is consumed is decided entirely by slideDetector.
        return activity.slideDetector.onTouchEvent(motionevent);
    }

    final BuildViewActivity activity;
}
