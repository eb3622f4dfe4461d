/*
 * Finishes the given activity when the animation it listens to ends; the other animation callbacks
 * do nothing.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.view.animation.Animation;

final class FinishOnAnimationEnd implements Animation.AnimationListener {
    final StartupViewActivity startupView;
    Activity activity;
    public FinishOnAnimationEnd(StartupViewActivity asv, Activity a) {
        super();
        this.startupView = asv;
        this.activity = a;
    }
    public final void onAnimationEnd(Animation a)
    {
        this.activity.finish();
    }

    public final void onAnimationRepeat(Animation a)
    {
        return;
    }

    public final void onAnimationStart(Animation a)
    {
        return;
    }
}
