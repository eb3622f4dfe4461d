package com.bridabex.subway.buildmeal;

import com.nineoldandroids.b.a.a;

final class BuildViewActivity$4$1 implements Runnable {
    public final void run() {
        // Eleven frame names, several repeated.
        String as[] = {
                "chopped_salad6.png", "chopped_salad7.png", "chopped_salad8.png", "chopped_salad6.png", "chopped_salad9.png", "chopped_salad10.png", "chopped_salad8.png", "chopped_salad6.png", "chopped_salad9.png", "chopped_salad10.png",
                "chopped_salad6.png"
        };
        outer.activity.veggieLayer.setLayerNames(as, 380);
        // Uses measured sizes, which are 0 before the layer is measured; a 400 x 400 px layer
        // gives 440 here and 300 below.
        a.a(outer.activity.veggieLayer).b(outer.activity.veggieLayer.getMeasuredWidth() * 1.1F);
        a.a(outer.activity.veggieLayer).c((3 * outer.activity.veggieLayer.getMeasuredHeight()) / 4F);
    }

    BuildViewActivity$4$1(BuildViewActivity$4 l) {
        outer = l;
    }

    final BuildViewActivity$4 outer;

}
