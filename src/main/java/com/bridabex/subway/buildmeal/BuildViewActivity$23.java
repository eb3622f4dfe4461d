/*
 * Layer callback: on start it adds the chopped salad top image to the cup cover but hides it, and
 * on finish it clears the base layer's bitmaps and shows the cover.
 */
package com.bridabex.subway.buildmeal;

import android.view.View;

final class BuildViewActivity$23
        implements LayerCallback {

    public final void onFinish() {
        activity.baseLayer.layerBitmaps.clear();
        activity.cupCoverLayer.setVisibility(View.VISIBLE);
    }

    public final void onStart() {
        activity.cupCoverLayer.addImage("top_chpd_salad_ingredients_v1.png");
        activity.cupCoverLayer.setVisibility(View.INVISIBLE);
    }

    BuildViewActivity$23(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
