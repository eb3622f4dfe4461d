/*
 * Holds one grid cell's looked-up views and frame params for reuse.
 */
package com.bridabex.subway.myorder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
	ViewGroup.LayoutParams layoutParams;
	TextView labelView;
	ImageView capView, imageView;
}
