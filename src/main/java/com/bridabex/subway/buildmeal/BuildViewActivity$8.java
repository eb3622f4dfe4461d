package com.bridabex.subway.buildmeal;

final class BuildViewActivity$8
        implements Runnable {

    public final void run() {
        // Wraps handleBackPress so the back action can be posted and run later.
        activity.handleBackPress();
    }

    BuildViewActivity$8(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
