package com.bridabex.subway.buildmeal;

import android.view.View;
import android.view.animation.Animation;

final class BuildViewActivity$10
        implements android.view.animation.Animation.AnimationListener {

    /**
     * Ends toasting: bread and cheese are redrawn untoasted, and the toasted bread overlay leaves
     * layout entirely (GONE, not INVISIBLE).
     */
    public final void onAnimationEnd(Animation animation) {
        ((SingleItemView) activity.breadLayer).toastBread = false;
        ((SingleItemView) activity.breadLayer).refreshImage();
        ((BaseLayerView) activity.baseLayer).toastBread = false;
        ((BaseLayerView) activity.baseLayer).refreshCheese();
        activity.toastedBreadLayer.setVisibility(View.GONE);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }

    BuildViewActivity$10(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
