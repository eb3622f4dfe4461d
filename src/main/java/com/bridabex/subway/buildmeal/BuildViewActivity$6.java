package com.bridabex.subway.buildmeal;

final class BuildViewActivity$6
        implements LayerCallback {

    public final void onFinish() {
        // On finish, buildInfo.doneAddImage is passed with cupBaseLayer to access$2800.
        BuildViewActivity.access$2800(activity, activity.buildInfo.doneAddImage, activity.cupBaseLayer);
    }

    public final void onStart() {
    }

    BuildViewActivity$6(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
