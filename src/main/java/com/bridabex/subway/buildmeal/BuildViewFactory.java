/*
 * Maps a view type code to a layer view: 0 multi-item, 1 salad, 2 single-item, and any other code
 * gets the multi-item view.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;

public final class BuildViewFactory {

	public static ZoomableLayerView createView(byte type, Context context, boolean baconWeekFollowsMonday) {

		switch (type) {
		case 0:
			return new MultiItemView(context, baconWeekFollowsMonday);
		case 2:
			return new SingleItemView(context);
		case 1:
			return new SaladLayerView(context);
		}

		return new MultiItemView(context, baconWeekFollowsMonday);
	}
	
}
