package com.bridabex.subway.buildmeal;

import com.nineoldandroids.a.a;
import com.bridabex.subway.entities.OrderFoodItemEntity;

final class BuildViewActivity$5
        implements com.nineoldandroids.a.b {

    public final void a() {
    }

    public final void a(a animator) {
    }

    public final void b(a animator) {
        // Both cup layers receive the same null removeItem call together, keeping base and cover
        // in step.
        activity.cupBaseLayer.removeItem((OrderFoodItemEntity) null);
        activity.cupCoverLayer.removeItem((OrderFoodItemEntity) null);
    }

    BuildViewActivity$5(BuildViewActivity ingredients) {
        activity = ingredients;
    }

    final BuildViewActivity activity;
}
