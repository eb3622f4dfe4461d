package com.bridabex.subway.host;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Host part: lets the real TabActivity find its TabHost. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
