/*
 * Caches a row's title view on its tag so that recycled rows skip findViewById.
 */
package com.bridabex.subway.buildmeal;

import android.widget.TextView;

final class ConflictViewHolder {
	TextView titleView;
}
