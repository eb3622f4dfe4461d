package com.bridabex.subway.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Host part: lets the real TabHost.TabSpec run (see RealTabHost). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
