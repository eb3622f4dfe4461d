package com.bridabex.subway.myorder;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.buildmeal.PriceCalorieData;
import com.bridabex.subway.ordering.ItemSummary;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter object which is responsible for drawing items in the price subpanel for
 * MyOrder.
 */
public final class ItemPriceAdapter extends BaseAdapter {

	private List<PriceCalorieData> items;
	Context context;
	/**
	 * Always two decimals: 5 shows as 5.00, and 0.5 as 0.50.
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.00");
	private boolean showCalories;

	/**
	 * Constructor initializes the adapter by storing the context, then copying
	 * the items into a list which is used to populate individual rows in
	 * getView. This flattens the items in case of quantity > 1.
	 */
	protected ItemPriceAdapter(
		Context context,
		List<ItemSummary> itemList,
		boolean showCalories) {
		// Initialize stuff...
		this.context = context;
		// Each summary adds one row per unit of quantity, every row with the same description,
		// price and calories. A quantity of 0 or less adds no rows.
		this.items = new ArrayList<PriceCalorieData>();

		// Repeat itemSummary entries where quantity > 1...
		for(ItemSummary itemSummary : itemList) {
			for(int i = 0; i < itemSummary.baseValue.limit; i++) {
				items.add(new PriceCalorieData(
					itemSummary.baseValue.label, // Description
					itemSummary.baseValue.value, // Price
					itemSummary.baseValue.quantity)); // Calories
			}
		}

		this.showCalories = showCalories;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public final long getItemId(int i) {
		return i;
	}

	@Override
	public final View getView(int i, View view, ViewGroup viewGroup) {
		// Create the layout for the row...
		LinearLayout row = new LinearLayout(context);

		// Create the name view that we'll add to the layout. If it has 
		// to ellipsize, it's truncated at the end.
		TextView nameText = new TextView(context);		
		int paddingDp = 12;
		float paddingPx = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, paddingDp,
			SubwayApplication.getAppResources().getDisplayMetrics());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		params.setMargins((int)paddingPx, 0, 0, 0);
		nameText.setLayoutParams(params);

		nameText.setLineSpacing(1, 0);
		nameText.setSingleLine(true);
		nameText.setEllipsize(TextUtils.TruncateAt.END);
		nameText.setGravity(Gravity.LEFT);
		nameText.setTextColor(Color.BLACK);
		nameText.setTypeface(SubwayApplication.getRegularTypeface());
		nameText.setTextSize(14);

		// Create the price view that we'll add to the layout. Clicking it
		// toggles between calories and prices.
		TextView priceText = new TextView(context);		
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 4);
		priceText.setLayoutParams(params);

		priceText.setSingleLine(true);
		priceText.setEllipsize(TextUtils.TruncateAt.END);
		priceText.setGravity(Gravity.RIGHT);
		priceText.setClickable(true);
		priceText.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
			    // The click is forwarded only when the context is one of these two activities;
			    // otherwise it does nothing.
			    if(context instanceof OrderViewActivity) {
			        ((OrderViewActivity)context).toggleCaloriesPrices(view);
			    } else if(context instanceof AddToFavoritesActivity) {
			        ((AddToFavoritesActivity)context).toggleCaloriesPrices(view);
			    }
			}
		});

		priceText.setTextColor(Color.BLACK);
		priceText.setTypeface(SubwayApplication.getRegularTypeface());
		priceText.setTextSize(14);
		
		// Now, add these two views to the layout so that it get's rendered
		// correctly.
		row.addView(nameText);
		row.addView(priceText);

		// Store the name and the price (or calories) in the name and
		// price text fields respectively.
		PriceCalorieData pcd = items.get(i);
		// The mode picks both the text and its color: calories show in green, prices in black.
		String price = showCalories
		    ? "" + pcd.calories + " cal"
		    : "$" + priceFormat.format(pcd.price);
		    
		nameText.setText(pcd.description);
		priceText.setText(price);
		if (showCalories)
		{
			priceText.setTextColor(context.getResources().getColor(R.color.RGB_SUBWAY_GREEN));
		}
		else
		{
			priceText.setTextColor(Color.BLACK);
		}
		return row;
	}

	/**
	 * Invalidating makes the list rebuild every row in the new mode.
	 */
	public final void setShowCalories(boolean value) {
        showCalories = value;
        this.notifyDataSetInvalidated();		
	}
}
