/*
 * Orders food items by ascending build position from PriceCalculator.getBuildPosition, returning
 * the difference of the two positions, so a negative result puts the first item earlier.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.entities.OrderFoodItemEntity;

import java.util.Comparator;

final class PriceCalculator$1 implements Comparator {
    PriceCalculator$1() {}

    @Override
    public int compare(Object obj, Object another) {
        OrderFoodItemEntity foodItem        = (OrderFoodItemEntity) obj;
        OrderFoodItemEntity anotherFoodItem = (OrderFoodItemEntity) another;
        return PriceCalculator.getBuildPosition(foodItem.foodItem) - PriceCalculator.getBuildPosition(anotherFoodItem.foodItem);
    }
}
