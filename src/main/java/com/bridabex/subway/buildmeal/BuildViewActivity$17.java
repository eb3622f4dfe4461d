/*
 * Runnable that, when run, closes the slide top panel found by its view id in the held activity.
 */
package com.bridabex.subway.buildmeal;

import com.bridabex.subway.R;
import com.bridabex.subway.SlideLeftToRightPanel;

final class BuildViewActivity$17 implements Runnable {
    public final void run() {
        ((SlideLeftToRightPanel) activity.findViewById(R.id.slide_topPanel)).setOpen(false);
    }

    BuildViewActivity$17(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
