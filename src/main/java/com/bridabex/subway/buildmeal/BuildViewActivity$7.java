package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

final class BuildViewActivity$7
        implements android.view.animation.Animation.AnimationListener {

    public final void onAnimationEnd(Animation animation) {
        // Layers are cleared and chopped salad mode switched off only after the animation ends,
        // before navigateToCombo runs.
        activity.clearLayers();
        activity.choppedSaladMode = false;
        activity.navigateToCombo();
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }

    BuildViewActivity$7(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
