/*
 * One selectable value of an order item. It tracks quantity against the starting quantity, along
 * with added and removed counts and a limit.
 */
package com.bridabex.subway.ordering;

import com.bridabex.subway.entities.OrderFoodItemEntity;

public final class OrderDetailValue {
    public int id;
    public double value;
    public String label;
    public int quantity;
    public int initialQuantity;
    public int removed;
    public int limit;
    public int added;
    public OrderFoodItemEntity foodItem;
    public boolean selected;
    public int valueType;

    /**
     * Uses id 0. The int passed as selected becomes quantity, and the boolean selected is false.
     */
    public static OrderDetailValue create(String label, double value, int selected, int limit) {
        return new OrderDetailValue(0, label, value, selected, limit);
    }

    public OrderDetailValue(int id, String label, double value, int selected, int limit) {
        this(id, label, value, selected, limit, null, false);
    }

    public OrderDetailValue(int id, String label, double value, int quantity, int limit, OrderFoodItemEntity foodItem, boolean selected) {
        this.id = id;
        this.label = label;
        this.value = value;
        this.quantity = quantity;
        // Keeps the starting quantity so later changes to quantity can be compared with it.
        this.initialQuantity = quantity;
        this.removed = 0;
        this.limit = limit;
        this.added = 0;
        this.foodItem = foodItem;
        this.selected = selected;
    }
}
