package com.bridabex.subway.buildmeal;

import android.view.View;
import android.view.animation.Animation;

import com.bridabex.subway.entities.OrderFoodItemEntity;

final class BuildViewActivity$13
        implements android.view.animation.Animation.AnimationListener {

    /**
     * Hides the knife and drops its background before access$2700 runs with the entity.
     */
    public final void onAnimationEnd(Animation animation) {
        activity.knifeImage.setVisibility(View.GONE);
        if (activity.knifeImage.getBackground() != null) {
            // Clearing the callback first unhooks the drawable from the knife view so it stops
            // driving redraws on it.
            activity.knifeImage.getBackground().setCallback(null);
            activity.knifeImage.setBackgroundDrawable(null);
        }
        BuildViewActivity.access$2700(activity, entity);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }

    BuildViewActivity$13(BuildViewActivity ingredients, OrderFoodItemEntity orderfooditementity) {
        activity = ingredients;
        entity = orderfooditementity;
    }

    final BuildViewActivity activity;
    final OrderFoodItemEntity entity;
}
