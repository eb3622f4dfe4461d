/*
 * Holds per-item ordering options seeded from a food item's defaults, and builds a lookup of these
 * options keyed by each item's key.
 */
package com.bridabex.subway.buildmeal;

import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.utility.OrderHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FoodItemOptions {

	public String quantityStyle;
	public String priceStyle;
	public int quantity;
	public FoodItemEntity item;

	private FoodItemOptions(FoodItemEntity i) {
		item = i;
		quantityStyle = i.defaultQuantityStyle;
		priceStyle = i.defaultPriceStyle;
		// The portion count comes from the default quantity style, so quantity and quantityStyle
		// start out in agreement.
		quantity = OrderHelper.getPortionCount(quantityStyle);
	}

	public static FoodItemOptions create(FoodItemEntity i) {
		return new FoodItemOptions(i);
	}

	public static Map<String, FoodItemOptions> createMap(List<FoodItemEntity> candidates) {
		Map<String, FoodItemOptions> options = new HashMap<String, FoodItemOptions>();
		
		for (FoodItemEntity candidate : candidates) {
			FoodItemOptions option = FoodItemOptions.create(candidate); 
			// Candidates sharing a key overwrite earlier entries, so the last one wins; an empty
			// list yields an empty map.
			options.put(candidate.key, option);
		}
		
		return options;
	}
}
