package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bridabex.subway.R;
import com.bridabex.subway.entities.OrderFoodItemEntity;

final class BuildViewActivity$15 implements Runnable {
    public final void run() {
        // Animations load from the application context; the fade-out starts at once on breadLayer,
        // and its listener is handed the fade-in and entity.
        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.build_alpha_fade_out);
        Animation animation1 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.build_alpha_fade_in);
        animation.setAnimationListener(new FoodSwapAnimationListener(activity, (byte) 1, animation1, entity));
        animation.setStartOffset(0L);
        activity.breadLayer.startAnimation(animation);
    }

    BuildViewActivity$15(BuildViewActivity ingredients, OrderFoodItemEntity orderfooditementity) {
        activity = ingredients;
        entity = orderfooditementity;
    }

    final BuildViewActivity activity;
    final OrderFoodItemEntity entity;
}
