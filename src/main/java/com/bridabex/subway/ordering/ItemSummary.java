/*
 * Collects the parts of one ordered item: detail, extra, combo and child value lists, base and
 * combo values, total price and calories.
 */
package com.bridabex.subway.ordering;

import java.util.ArrayList;
import java.util.List;

public final class ItemSummary {

    public boolean isSandwich;
    public List<OrderDetailValue> details;
    public List<OrderDetailValue> extras;
    public List<OrderDetailValue> comboItems;
    public List<OrderDetailValue> childDetails;
    public OrderDetailValue baseValue;
    public OrderDetailValue comboValue;
    public double totalPrice;
    public int totalCalories;

    /**
     * The lists start empty, so callers can add to them without null checks.
     */
    public ItemSummary() {
        this.details = new ArrayList<>();
        this.extras = new ArrayList<>();
        this.comboItems = new ArrayList<>();
        this.childDetails = new ArrayList<>();
    }
}
