/*
 * Holds an activity and a direction flag. Its a methods are empty, and b acts only when the flag
 * is false in chopped salad mode. It then calls access$5400 and posts five runnables passing 0
 * through 4.
 */
package com.bridabex.subway.buildmeal;

import com.nineoldandroids.a.a;

final class BuildViewActivity$3
        implements com.nineoldandroids.a.b {

    public final void a() {
    }

    public final void a(a animator) {
    }

    public final void b(a animator) {
        if (!forward && activity.choppedSaladMode) {
            BuildViewActivity.access$5400(activity);
            // Run the following steps one after another with fixed delays
            activity.handler.postDelayed(new BuildViewActivity$3$1(this), 1300L);
            // Every delay counts from this same moment, so the gaps between steps are 700, 750,
            // 750 and 500 ms.
            activity.handler.postDelayed(new BuildViewActivity$3$2(this), 2000L);
            activity.handler.postDelayed(new BuildViewActivity$3$3(this), 2750L);
            activity.handler.postDelayed(new BuildViewActivity$3$4(this), 3500L);
            activity.handler.postDelayed(new BuildViewActivity$3$5(this), 4000L);
        }
    }

    BuildViewActivity$3(BuildViewActivity ingredients, boolean flag) {
        activity = ingredients;
        forward = flag;
    }

    final BuildViewActivity activity;
    final boolean forward;
}
