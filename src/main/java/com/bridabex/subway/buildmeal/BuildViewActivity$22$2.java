/*
 * When the animation this listens to ends, loads the outer listener's front and top image arrays
 * into the box front and box top layers, scaled to fit.
 */
package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

final class BuildViewActivity$22$2
        implements android.view.animation.Animation.AnimationListener {

    public final void onAnimationEnd(Animation animation) {
        ((SingleItemView) outer.activity.boxFrontLayer).setImagesScaled(outer.frontImages);
        ((SingleItemView) outer.activity.boxTopLayer).setImagesScaled(outer.topImages);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }

    BuildViewActivity$22$2(BuildViewActivity$22 l) {
        outer = l;
    }

    final BuildViewActivity$22 outer;
}
