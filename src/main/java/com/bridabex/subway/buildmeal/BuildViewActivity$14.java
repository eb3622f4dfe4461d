package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

final class BuildViewActivity$14
        implements android.view.animation.Animation.AnimationListener {

    /**
     * Chains the stored animation onto baseLayer once the animation this listener watches has
     * ended.
     */
    public final void onAnimationEnd(Animation animation) {
        activity.baseLayer.startAnimation(animation1);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }

    BuildViewActivity$14(BuildViewActivity ingredients, Animation animation) {
        activity = ingredients;
        animation1 = animation;
    }

    final Animation animation1;
    final BuildViewActivity activity;
}
