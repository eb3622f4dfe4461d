/*
 * Public pair of a food item and its count.
 */
package com.bridabex.subway.buildmeal;

import com.bridabex.subway.entities.FoodItemEntity;

public final class FoodItemQuantity extends Object {
	public FoodItemEntity foodItem;
	public int quantity;
}
