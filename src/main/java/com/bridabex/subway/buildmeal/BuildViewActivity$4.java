package com.bridabex.subway.buildmeal;

import com.nineoldandroids.a.a;

final class BuildViewActivity$4
        implements com.nineoldandroids.a.b {

    public final void a() {
    }

    public final void a(a animator) {
        // Defers the frame change by 450 ms through the activity's handler.
        activity.handler.postDelayed(new BuildViewActivity$4$1(this), 450L);
    }

    public final void b(a animator) {
        // This callback hands control to access$5600 with no delay.
        BuildViewActivity.access$5600(activity);
    }

    BuildViewActivity$4(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
