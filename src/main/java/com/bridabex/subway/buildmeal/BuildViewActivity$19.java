package com.bridabex.subway.buildmeal;

final class BuildViewActivity$19
        implements LayerCallback {

    /**
     * Once the layer callback finishes, the activity proceeds via access$5200.
     */
    public final void onFinish() {
        BuildViewActivity.access$5200(activity);
    }

    public final void onStart() {
    }

    BuildViewActivity$19(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
