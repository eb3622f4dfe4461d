/*
 * Posted by BuildViewActivity$3 at 1300 ms; calls access$5500 on the activity with 0.
 */
package com.bridabex.subway.buildmeal;

final class BuildViewActivity$3$1
        implements Runnable {

    public final void run() {
        BuildViewActivity.access$5500(outer.activity, 0);
    }

    BuildViewActivity$3$1(BuildViewActivity$3 l) {
        outer = l;
    }

    final BuildViewActivity$3 outer;
}
