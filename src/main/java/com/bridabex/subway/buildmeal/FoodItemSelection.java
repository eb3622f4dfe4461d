/*
 * Public holder for a list of food item counts and a selection flag.
 */
package com.bridabex.subway.buildmeal;

import java.util.List;

public final class FoodItemSelection extends Object {
	public boolean hasSelection;
	public List<FoodItemQuantity> selections;
}
