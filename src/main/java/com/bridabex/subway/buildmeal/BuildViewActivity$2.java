/*
 * Runnable that, only while bringToFrontEnabled is set, raises the cup layer, the veggie layer and
 * the slide panel content's grandparent, so later calls stack above earlier ones.
 */
package com.bridabex.subway.buildmeal;

import android.view.View;

import com.bridabex.subway.R;

final class BuildViewActivity$2 implements Runnable {
    public final void run() {
        if (activity.bringToFrontEnabled) {
            activity.cupLayer.bringToFront();
            activity.veggieLayer.bringToFront();
            ((View) activity.findViewById(R.id.slide_panel_content).getParent().getParent()).bringToFront();
        }
    }

    BuildViewActivity$2(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
