/*
 * Holds one cart line, a menu item with its food item and a quantity, built only through create
 * because the constructor is private.
 */
package com.bridabex.subway.ordering;

import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;

@SuppressWarnings("unused")
final public class CartItem {
    public MenuItemEntity menuItem;
    public FoodItemEntity foodItem;
    public int quantity;

    public static CartItem create(MenuItemEntity menuItem, FoodItemEntity foodItem, int quantity) {
        CartItem cartItem = new CartItem();
        cartItem.menuItem = menuItem;
        cartItem.foodItem = foodItem;
        cartItem.quantity = quantity;

        return cartItem;
    }

    private CartItem() {

    }
}
