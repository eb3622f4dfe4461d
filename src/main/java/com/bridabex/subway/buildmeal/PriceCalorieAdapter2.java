/*
 * List adapter for the price and calorie table. Its rows are held by a PriceCalorieBinder, which
 * setPriceData refills and which then notifies this adapter, so the counts read the new rows.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bridabex.subway.R;
import com.bridabex.subway.SlidePanelKeys;
import com.bridabex.subway.ordering.ItemSummary;

import java.util.ArrayList;

/**
 * Answers questions about the number of rows and row contents.
 */
public final class PriceCalorieAdapter2 extends BaseAdapter {

	/**
	 * Starts with an empty list, so the table has zero rows until setPriceData runs.
	 */
	private PriceCalorieBinder rowBinder = new PriceCalorieBinder(this, new ArrayList<OrderLine>());
	
	private Context context;
	
	public PriceCalorieAdapter2(Context c) {
		context = c;
	}
	
	public final void setPriceData(ItemSummary is) {
		rowBinder.setData(is);
	}
	
	@Override
	public final int getCount() {
		return rowBinder.rows.size();
	}

	@Override
	public final Object getItem(int index) {
		return rowBinder.rows.get(index);
	}

	@Override
	public final long getItemId(int index) {
		return index;
	}

	@Override
	public final View getView(int index, View slot, ViewGroup parent) {
		// A view is inflated only when the slot is null; recycled rows are bound again in place.
		if (slot == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			slot = li.inflate(R.layout.price_calorie_row_view, null);
		}
		// This tag marks rows as slide panel rows, which makes the binder hide the label column.
		slot.setTag(SlidePanelKeys.fromSlidePanelView);
		rowBinder.bindRow(slot, index);
		return slot;
	}
	
}
