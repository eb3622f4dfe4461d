package com.bridabex.subway.buildmeal;

final class BuildViewActivity$16 implements Runnable {
    public final void run() {
        // A zero-distance smooth scroll halts any ongoing fling so it cannot override
        // setSelection.
        activity.foodListView.smoothScrollBy(0, 0);
        activity.foodListView.setSelection(position);
    }

    BuildViewActivity$16(BuildViewActivity ingredients, int i) {
        activity = ingredients;
        position = i;
    }

    final BuildViewActivity activity;
    final int position;
}
