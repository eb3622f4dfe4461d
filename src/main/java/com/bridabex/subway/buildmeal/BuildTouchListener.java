/*
 * Handles gestures on the build view: a double tap zooms the visible sandwich layers, unless a
 * salad is being built, and every press counts as handled.
 */
package com.bridabex.subway.buildmeal;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class BuildTouchListener extends
        GestureDetector.SimpleOnGestureListener {
    final BuildViewActivity activity;

    private BuildTouchListener(BuildViewActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is unused; it only picks this package-visible constructor over the private
     * one.
     */
    BuildTouchListener(BuildViewActivity activity, byte ignored) {
        this(activity);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // Base and bread layers always zoom. The veggie, cup, cover and toasted bread layers zoom
        // only when present, and null salad layer entries are skipped.
        if (!activity.saladBuilding) {
            activity.baseLayer.animateZoom();
            activity.breadLayer.animateZoom();

            if (activity.saladLayers != null) {
                for (SauceLayerView view : activity.saladLayers.layers) {
                    if(view != null) {
                        view.animateZoom();
                    }
                }
            }

            if (activity.veggieLayer != null) {
                activity.veggieLayer.animateZoom();
            }

            if (activity.cupBaseLayer != null) {
                activity.cupBaseLayer.animateZoom();
            }

            if (activity.cupCoverLayer != null) {
                activity.cupCoverLayer.animateZoom();
            }

            if (activity.toastedBreadLayer != null) {
                activity.toastedBreadLayer.animateZoom();
            }

            if (activity.cupLayer != null) {
                activity.cupLayer.animateZoom();
            }
        }

        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }
}
