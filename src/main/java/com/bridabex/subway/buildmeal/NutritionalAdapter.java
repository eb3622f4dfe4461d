/*
 * Backs the nutrition list with a map of label/value rows, inflating a row view when none is
 * recycled. It fills the description and value text and tints alternate rows.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.R;

import java.util.SortedMap;

final class NutritionalAdapter extends BaseAdapter {
	final NutritionalActivity activity;
	private Context context = null;
	/**
	 * Backgrounds alternate by position: even rows get the tint and odd rows stay transparent.
	 */
	private int[] rowColors = new int[] { 0xFFDDF3CC, 0x00000000 };
	private SortedMap<Integer, NutritionalRow> rows;
	private int valueColor = 0xFF454589;

	protected NutritionalAdapter(NutritionalActivity nutritionalActivity,
			Context context, SortedMap<Integer, NutritionalRow> rows) {
		this.activity = nutritionalActivity;
		this.context = context;
		this.rows = rows;
	}

	@Override
	public final int getCount() {
		return rows.size();
	}

	@Override
	public final Object getItem(int selectedIndex) {
		return rows.get(selectedIndex);
	}

	@Override
	public final long getItemId(int selectedIndex) {
		return selectedIndex;
	}

	@Override
	public final View getView(int selectedIndex, View convertView,
			ViewGroup viewGroup) {
		View view = convertView;
		// The position itself is the map key, so a row is found only when the keys run from 0 to
		// count minus 1.
		NutritionalRow nutritionalRow = rows.get(selectedIndex);
		if (view == null) {
			view = ((LayoutInflater) this.context
					.getSystemService("layout_inflater")).inflate(
					R.layout.nutritional_info_row_view, null);
		}
		CustomTextView description = (CustomTextView) view
				.findViewById(R.id.nutritionalItemDesc);
		CustomTextView value = (CustomTextView) view
				.findViewById(R.id.nutritionalItemValue);
		description.setText(nutritionalRow.description);
		value.setText(nutritionalRow.value);
		value.setTextColor(valueColor);
		// Example: position 3 gives 3 % 2 = 1, so the row is transparent.
		int colorIndex = selectedIndex % rowColors.length;
		view.findViewById(R.id.main_layout).setBackgroundColor(
				rowColors[colorIndex]);
		return view;
	}
}
