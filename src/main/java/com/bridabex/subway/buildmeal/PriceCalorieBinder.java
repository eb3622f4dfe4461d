/*
 * Fills one row view from an OrderLine. Header rows show only the group name; other rows show a
 * label, an item or group name, and a detail value. setData builds rows with OrderRowBuilder,
 * replaces the list and notifies the owning adapter, which reads rows on every count.
 */
package com.bridabex.subway.buildmeal;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SlidePanelKeys;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.utility.ItemDescriptionFormatter;

import java.util.List;

/**
 * Adapts the calorie table so that it can be used in both portrait and slide views.
 */
public final class PriceCalorieBinder {
	
	public List<OrderLine> rows;
	private BaseAdapter adapter;
	/**
	 * The label width is captured from the first non-header row bound and restored on every bind,
	 * because the no-name case widens a recycled row to MATCH_PARENT.
	 */
	private Integer desc1Width;
	
	public PriceCalorieBinder(BaseAdapter adapter, List<OrderLine> rows) {
		this.rows = rows;
		this.adapter = adapter;
	}

	public final void bindRow(View view, int position) {
		boolean indent = false;
		// Views tagged as slide panel rows hide the label column.
		if (view.getTag() != null && view.getTag().equals(SlidePanelKeys.fromSlidePanelView))
			indent = true;

		final OrderLine data = rows.get(position);
		
		final TextView desc1 = (TextView)view.findViewById(R.id.priceCalorieItemDesc);
		final TextView desc2 = (TextView)view.findViewById(R.id.priceCalorieItemDesc2);
		final TextView value = (TextView)view.findViewById(R.id.priceCalorieItemValue);

		// Headers return early, so desc1 stays visible even in slide panel rows.
		if (data.header) {
			desc1.setVisibility(View.VISIBLE);
			desc1.setText(data.groupName);
			desc2.setVisibility(View.GONE);
			value.setVisibility(View.GONE);
			return;
		}
		
		if (indent) {
			desc1.setVisibility(View.GONE);
		}
		else
			desc1.setVisibility(View.VISIBLE);
		desc1.setText(data.label);
		desc2.setVisibility(View.VISIBLE);
		if (desc1Width == null)
			desc1Width = desc1.getLayoutParams().width;
		desc1.getLayoutParams().width = desc1Width;
		if (data.itemName != null) {
			// itemName is parsed as HTML, while groupName is set as plain text.
			desc2.setText(Html.fromHtml(data.itemName));
		}
		else if (data.groupName != null) {
			desc2.setText(data.groupName);
		}
		else {
			desc2.setVisibility(View.GONE);
			desc1.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		value.setText(data.detail);
		value.setVisibility(View.VISIBLE);
		
		
	}

	public final void setData(ItemSummary is) {
		ItemDescriptionFormatter idf = new ItemDescriptionFormatter();
		// A new list replaces the old one rather than updating it.
		rows = new OrderRowBuilder().buildFromItem(is);
		adapter.notifyDataSetChanged();
	}

}
