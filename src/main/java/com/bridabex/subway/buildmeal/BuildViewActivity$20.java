package com.bridabex.subway.buildmeal;

import com.nineoldandroids.a.a;

final class BuildViewActivity$20
        implements com.nineoldandroids.a.b {

    public final void a() {
    }

    public final void a(a animator) {
        // Only this callback adds the front salad bowl image; the other two ignore their events.
        activity.cupBaseLayer.addImage("front_bowl_salad.png");
    }

    public final void b(a animator) {
    }

    BuildViewActivity$20(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
