package com.bridabex.subway.buildmeal;

import android.view.View;

final class BuildViewActivity$21
        implements LayerCallback {

    public final void onFinish() {
        // Both box layers are hidden before access$5300 receives the view.
        activity.boxFrontLayer.setVisibility(View.GONE);
        activity.boxBackLayer.setVisibility(View.GONE);
        BuildViewActivity.access$5300(activity, view);
    }

    public final void onStart() {
    }

    BuildViewActivity$21(BuildViewActivity ingredients, View view) {
        activity = ingredients;
        this.view = view;
    }

    final BuildViewActivity activity;
    final View view;
}
