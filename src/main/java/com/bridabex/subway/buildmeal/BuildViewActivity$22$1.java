/*
 * Chains two animations: when the animation this listens to ends, it starts the stored follow-up
 * animation on the activity's layer container, reached through the outer listener.
 */
package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

final class BuildViewActivity$22$1
        implements android.view.animation.Animation.AnimationListener {
    public final void onAnimationEnd(Animation animation) {
        outer.activity.layerContainer.startAnimation(nextAnimation);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }

    BuildViewActivity$22$1(BuildViewActivity$22 l, Animation animation) {
        outer = l;
        nextAnimation = animation;
    }

    final Animation nextAnimation;
    final BuildViewActivity$22 outer;

}
