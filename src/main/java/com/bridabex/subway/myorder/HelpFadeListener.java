/*
 * Hides the help view and makes it unclickable once its fade-out animation ends. The start and
 * repeat callbacks do nothing.
 */
package com.bridabex.subway.myorder;

import android.view.View;
import android.view.animation.Animation;

final class HelpFadeListener implements Animation.AnimationListener {
    final HelpShowRunnable runnable;

    HelpFadeListener(final HelpShowRunnable _runnable) {
        runnable = _runnable;
    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        // The view is reached through the runnable that started the animation, so both act on the
        // same view.
        runnable.view.setVisibility(View.GONE);
        runnable.view.setClickable(false);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
    }

}
