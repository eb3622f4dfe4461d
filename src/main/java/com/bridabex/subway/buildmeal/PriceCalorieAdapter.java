/*
 * Feeds a list view of order lines. Each row is inflated from price_calorie_row_view only when no
 * recycled row is supplied, then filled by a PriceCalorieBinder built over the same list. Rows are
 * then tinted with alternating background colors by position.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bridabex.subway.R;

import java.util.List;

final class PriceCalorieAdapter extends BaseAdapter {
	protected PriceCalorieAdapter(
		final PriceAndCalorieViewActivity activity,
		final Context context,
		@SuppressWarnings("rawtypes") final List items) {
		super();

		this.activity = activity;

		this.context = context;
		this.items = items;

		// The binder receives the same list object, so the binder and getCount see the same
		// contents.
		this.rowBinder = new PriceCalorieBinder(this, items);
	}

	public final int getCount() {
		return this.items.size();
	}

	public final Object getItem(final int itemIndex) {
		return this.items.get(itemIndex);
	}

	public final long getItemId(final int itemIndex) {
		return itemIndex;
	}

	public final View getView(final int itemIndex, View row, final ViewGroup viewGroup) {
		if (row == null) {
			final LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row skips inflation and is rebound below, so bindRow must overwrite every
			// field a previous item set.
			row = inflater.inflate(R.layout.price_calorie_row_view, null);
		}

		this.rowBinder.bindRow(row, itemIndex);

		// The color repeats by index: for example, index 5 gives 5 % 2 = 1, the second entry, and
		// index 4 gives the first.
		final int backgroundColor = this.rowColors[itemIndex % this.rowColors.length];
		final View backgroundView = row.findViewById(R.id.main_layout);
		backgroundView.setBackgroundColor(backgroundColor);

		return row;
	}

	final PriceAndCalorieViewActivity activity;

	private Context context;
	private List<OrderLine> items;

	private PriceCalorieBinder rowBinder;

	private int[] rowColors = { 0xffddf3cc, 0x00000000 };
}
