/*
 * Chains bread-layer animation steps. When the running animation ends, phases 1 and 2 add the
 * stored order food item as a bread layer and start the next animation on that layer. Phase 1 also
 * scrolls the list to cheese and meat and clears the knife image; phase 0 does nothing.
 */
package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

import com.bridabex.subway.entities.OrderFoodItemEntity;

final class FoodSwapAnimationListener implements
        Animation.AnimationListener {
    final BuildViewActivity activity;

    byte phase;
    Animation nextAnimation;
    OrderFoodItemEntity item;

    /**
     * rank becomes the phase, shrinkAnimation is the animation started next, and removed is the
     * item added as a layer.
     */
    public FoodSwapAnimationListener(BuildViewActivity activity,
             byte rank, Animation shrinkAnimation,
            OrderFoodItemEntity removed) {
        this.activity = activity;
        this.phase = rank;
        this.nextAnimation = shrinkAnimation;
        this.item = removed;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        switch (phase) {
        case 0:
            break;
        case 1:
            activity.breadLayer.addLayer(item, activity, true);
            nextAnimation.setStartTime(0);
            activity.breadLayer.startAnimation(nextAnimation);
            activity.scrollToCategory("cheese,meat");
            activity.knifeImage = null;
            break;
        case 2:
            activity.breadLayer.addLayer(item, activity, true);
            nextAnimation.setStartTime(0);
            activity.breadLayer.startAnimation(nextAnimation);
            break;
        }
    }
}
