/*
 * Flattens conflict groups into one list: each group becomes a header row followed by one row per
 * item. Rows are built once in the constructor, so the count and positions stay fixed, and getView
 * styles each row by its header flag.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.utility.ItemEntry;

import java.util.ArrayList;
import java.util.List;

public final class ConflictAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ConflictRow> rows = new ArrayList<ConflictRow>();

	public ConflictAdapter(Context context, List<ConflictGroup> groups) {
		// Example: group A with two items and group B with one item give five rows, in the order
		// A, a1, a2, B, b1.
		for (ConflictGroup group : groups) {
			ConflictRow row = new ConflictRow(this, (byte) 0);
			row.isHeader = true;
			row.text = group.title;
			this.rows.add(row);
			for (ItemEntry item : group.items) {
				row = new ConflictRow(this, (byte) 0);
				row.isHeader = false;
				row.text = item.getDisplayName();
				this.rows.add(row);
			}
		}
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		return this.rows.size();
	}

	@Override
	public final Object getItem(int selectedIndex) {
		return this.rows.get(selectedIndex);
	}

	@Override
	public final long getItemId(int selectedIndex) {
		return selectedIndex;
	}

	@Override
	public final View getView(int selectedIndex, View view, ViewGroup viewGroup) {
		ConflictViewHolder holder;
		if (view == null) {
			view = this.inflater.inflate(R.layout.order_conflict_row, viewGroup, false);
			holder = new ConflictViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			holder = (ConflictViewHolder) view.getTag();
		}
		ConflictRow row = (ConflictRow) getItem(selectedIndex);
		// The cast needs the title's parent to be a RelativeLayout. Headers get the tint and no
		// indent, and items a transparent background with a 10-pixel indent. Both branches set
		// both values because a recycled view keeps the previous row's style.
		if (row.isHeader) {
			holder.titleView.setBackgroundColor(0xFFDDF3CC);
			((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).leftMargin = 0;
		} else {
			holder.titleView.setBackgroundColor(Color.TRANSPARENT);
			((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).leftMargin = 10;
		}
		holder.titleView.setText(row.text);
		return view;
	}
}
