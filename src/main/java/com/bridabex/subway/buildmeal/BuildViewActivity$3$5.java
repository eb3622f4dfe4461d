/*
 * Posted by BuildViewActivity$3 at 4000 ms; calls access$5500 on the activity with 4.
 */
package com.bridabex.subway.buildmeal;

final class BuildViewActivity$3$5
        implements Runnable {

    public final void run() {
        BuildViewActivity.access$5500(outer.activity, 4);
    }

    BuildViewActivity$3$5(BuildViewActivity$3 l) {
        outer = l;
    }

    final BuildViewActivity$3 outer;
}
