/*
 * Mutable holder of a food item quantity and its deluxe state.
 */
package com.bridabex.subway.buildmeal;

public final class QuantityState {
    public int quantity;
    public boolean deluxe;
}
