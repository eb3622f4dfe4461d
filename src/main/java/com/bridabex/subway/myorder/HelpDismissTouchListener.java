/*
 * Hides a help overlay on its first touch, stopping any running animation and making it
 * unclickable.
 */
package com.bridabex.subway.myorder;

import android.view.MotionEvent;
import android.view.View;

final class HelpDismissTouchListener implements View.OnTouchListener {
    final View view;

    HelpDismissTouchListener(final View _view) {
        view = _view;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        view.clearAnimation();
        view.setVisibility(View.GONE);
        view.setClickable(false);
        // Returning true consumes the touch on this view.
        return true;
    }
}
