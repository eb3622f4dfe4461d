/*
 * Opens the price and calorie view for a drink when clicked, passing the activity's current meal
 * mode and the first menu item of the order item given at construction.
 */
package com.bridabex.subway.buildmeal;

import android.view.View;

import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;

final class DrinkAddClickListener implements View.OnClickListener {
	
	final DrinksViewActivity activity;
	
	private boolean isCustom;
	private MenuEntity menu;
	private OrderItemEntity orderItem;
	
	DrinkAddClickListener(DrinksViewActivity act, boolean Custom, MenuEntity mn, OrderItemEntity orItem) {
		this.activity = act;
		this.isCustom = Custom;
		this.menu = mn;
		this.orderItem = orItem;
	}
	
	@Override
	public final void onClick(View view) {
		// Assumes orderMenuItems has at least one entry, since get(0) on an empty list throws.
		OrderMenuItemEntity omi = orderItem.orderMenuItems.get(0);
		DrinkOrderHandler.openPriceAndCalorieView(activity, DrinksViewActivity.mealMode, isCustom, menu, orderItem, omi);		
	}
}
