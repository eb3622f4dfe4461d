package com.bridabex.subway.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: Robolectric's own TabHost shadow keeps tabs in a list; this one lets the real TabHost run. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
