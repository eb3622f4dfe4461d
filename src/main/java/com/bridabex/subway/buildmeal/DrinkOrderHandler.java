/*
 * Static helpers that show an order menu item's total price and calories on buttons, disabled when
 * there is no item, and open the price and calorie screen. The screen receives its data through
 * static fields of PriceAndCalorieViewActivity, so they are set before startActivity.
 */
package com.bridabex.subway.buildmeal;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.bridabex.subway.R;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.SessionManager;

/**
 * Helpers for the price and calorie buttons and the price and calorie view.
 * 
 */
public final class DrinkOrderHandler {

    /**
     * A null item shows a price of 0, formatted by the session manager, on a disabled button.
     */
    public static void bindPriceButton(Button priceButton, OrderMenuItemEntity currentItem) {
        boolean priceEnabled = currentItem != null;
        double price = priceEnabled ? currentItem.totalItemPrice : 0;
        bindButton(priceButton, price, priceEnabled);
    }

    public static void bindButton(Button button, double price, boolean enabled) {
        button.setEnabled(enabled);
        button.setText(SessionManager.formatPrice(price));
    }

    /**
     * E.g. 540 calories shows as "540cal"; a null item shows "0cal" on a disabled button.
     */
    public static void bindCaloriesButton(Button caloriesButton, OrderMenuItemEntity currentItem) {
        boolean caloriesEnabled = currentItem != null;
        int calories = caloriesEnabled ? currentItem.totalItemCalories : 0;
        caloriesButton.setEnabled(caloriesEnabled);
        caloriesButton.setText(String.format("%dcal", calories));
    }

    public static void openPriceAndCalorieView(final Activity parentActivity,
            boolean singleDrinkItem, boolean isSalad, MenuEntity menuEntity,
            OrderItemEntity orderItem, OrderMenuItemEntity currentItem) {
        Intent i = new Intent().setClass(parentActivity,
                PriceAndCalorieViewActivity.class);

        // Only the fields for the chosen mode are written; the others keep whatever earlier calls
        // left in them.
        if (singleDrinkItem) {
            PriceAndCalorieViewActivity.isOrderItem = true;
            PriceAndCalorieViewActivity.orderMenuItem = currentItem;
        } else {
            PriceAndCalorieViewActivity.menuEntity = menuEntity;
            PriceAndCalorieViewActivity.orderItem = orderItem;
        }

        PriceAndCalorieViewActivity.isSalad = isSalad;
        parentActivity.startActivity(i);
        // Called right after startActivity so the slide-up transition replaces the default one.
        parentActivity.overridePendingTransition(
                R.anim.price_and_calories_translate_down_to_up,
                R.anim.price_and_calories_stay_in_place);
    }
}
