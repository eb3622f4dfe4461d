/*
 * Compares food items by an integer field read by name through reflection. The order is always
 * ascending, because the constructor fixes ascending to true. If either value is missing, it logs
 * the items, field name and direction and treats the pair as equal.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.entities.OrderFoodItemEntity;

import java.util.Comparator;
import java.util.List;

final class PriceCalculator$2 implements Comparator {
    final String fieldName;
    final boolean ascending;

    final List items;

    PriceCalculator$2(String fieldName, List list) {
        this.fieldName = fieldName;
        this.ascending = true;
        this.items = list;
    }

    @Override
    public int compare(Object obj, Object other) {
        OrderFoodItemEntity foodItem = (OrderFoodItemEntity) obj;
        OrderFoodItemEntity otherFoodItem = (OrderFoodItemEntity) other;
        Integer value1 = ReflectionHelper.getIntegerValue(foodItem, this.fieldName);
        Integer value2 = ReflectionHelper.getIntegerValue(otherFoodItem, this.fieldName);
        // Returning 0 makes an item with a missing value compare equal to whatever it is paired
        // with.
        if (value1 == null || value2 == null) {
            Logger.logError("Error calling OrderHelper.sortSet: params %s", this.items, this.fieldName, Boolean.valueOf(this.ascending));
            return 0;
        } else if (this.ascending) {
            return value1 - value2;
        } else {
            return value2 - value1;
        }
    }
}
