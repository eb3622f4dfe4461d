package com.bridabex.subway.host;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: lets the real ActivityGroup run its LocalActivityManager (see HostLocalActivityManager). */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
