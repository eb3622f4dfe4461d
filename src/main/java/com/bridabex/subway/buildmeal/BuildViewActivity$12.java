package com.bridabex.subway.buildmeal;

import android.view.MotionEvent;
import android.view.View;

final class BuildViewActivity$12
        implements View.OnTouchListener {
    BuildViewActivity$12(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    /**
     * Outside chopped salad mode every layer gets the touch; breadLayer and baseLayer must be
     * non-null, the others may be absent.
     */
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (!activity.choppedSaladMode) {
            LayerView layerview = activity.breadLayer;
            layerview.handleTouch(motionEvent);
            if (activity.veggieLayer != null)
                activity.veggieLayer.handleTouch(motionEvent);
            if (activity.toastedBreadLayer != null)
                activity.toastedBreadLayer.handleTouch(motionEvent);
            if (activity.boxFrontLayer != null)
                activity.boxFrontLayer.handleTouch(motionEvent);
            if (activity.boxBackLayer != null)
                activity.boxBackLayer.handleTouch(motionEvent);
            if (activity.boxTopLayer != null)
                activity.boxTopLayer.handleTouch(motionEvent);
            if (activity.boxAnimLayer != null)
                activity.boxAnimLayer.handleTouch(motionEvent);
            if (activity.cupCoverLayer != null)
                activity.cupCoverLayer.handleTouch(motionEvent);
            if (activity.cupLayer != null)
                activity.cupLayer.handleTouch(motionEvent);
            if (activity.cupBaseLayer != null)
                activity.cupBaseLayer.handleTouch(motionEvent);
            if (activity.sauceLayers != null) {
                // sauceLayers.layers may hold null slots, which are skipped.
                for (LayerView layer : activity.sauceLayers.layers)
                    if (layer != null)
                        layer.handleTouch(motionEvent);

            }
            activity.baseLayer.handleTouch(motionEvent);
        } else {
            // In chopped salad mode any touch event resets the salad build instead.
            activity.resetSaladBuild();
        }
        // touchDetector sees every event in both modes; returning true consumes it so the rest of
        // the gesture keeps arriving here.
        activity.touchDetector.onTouchEvent(motionEvent);
        return true;
    }

    final BuildViewActivity activity;
}
