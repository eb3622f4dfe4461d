package com.bridabex.subway.ordering;

import com.bridabex.subway.entities.OrderFoodItemEntity;

public final class OrderDetailValue {
    public int id;
    public double price;
    public String name;
    public int calories;
    public int initialQuantity;
    public int removed;
    public int quantity;
    public int added;
    public OrderFoodItemEntity orderFoodItem;
    public boolean half;
    public int valueType;

    public static OrderDetailValue create(String name, double price, int calories, int quantity) {
        return new OrderDetailValue(0, name, price, calories, quantity);
    }

    public OrderDetailValue(int id, String name, double price, int calories, int quantity) {
        this(id, name, price, calories, quantity, null, false);
    }

    public OrderDetailValue(int id, String name, double price, int calories, int quantity, OrderFoodItemEntity orderFoodItem, boolean half) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.calories = calories;
        this.initialQuantity = quantity;
        this.removed = 0;
        this.quantity = quantity;
        this.added = 0;
        this.orderFoodItem = orderFoodItem;
        this.half = half;
    }
}
