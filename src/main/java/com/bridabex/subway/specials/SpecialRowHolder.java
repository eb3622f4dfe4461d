/*
 * Holds the three child views of one specials list row so that a recycled row can be rebound
 * without looking them up again.
 */
package com.bridabex.subway.specials;

import android.widget.ImageView;
import android.widget.TextView;

final class SpecialRowHolder {
    TextView titleView;
    ImageView imageView;
    TextView shortDescView;
}
