/*
 * Shows or hides a help overlay. When shown, the overlay fades out on a timer, and
 * HelpFadeListener hides it when the fade ends.
 */
package com.bridabex.subway.myorder;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bridabex.subway.R;

final class HelpShowRunnable implements Runnable {
    final boolean shouldShow;
    final View view;
    final Activity activity;

    HelpShowRunnable(final boolean _shouldshow, final View _view, final Activity _activity) {
        shouldShow = _shouldshow;
        view = _view;
        activity = _activity;
    }

    @Override
    public final void run() {
        if (shouldShow) {
            view.setVisibility(View.VISIBLE);
            view.setClickable(true);
            // With a 500 ms duration and a 4500 ms start offset, the overlay stays fully visible
            // for 4.5 seconds and has faded about 5 seconds after run.
            final Animation fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.startup_fadeout);
            fadeAnimation.setDuration(500);
            fadeAnimation.setStartOffset(4500);
            fadeAnimation.setAnimationListener(new HelpFadeListener(this));
            view.startAnimation(fadeAnimation);
        } else {
            // The view is hidden here, but its clickable state is left as it was.
            view.setVisibility(View.GONE);
        }
    }
}
