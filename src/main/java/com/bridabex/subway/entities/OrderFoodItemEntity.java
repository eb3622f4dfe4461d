/*
 * Holds one food item chosen inside an order menu item: the food item, quantity, price, calories,
 * the price and quantity style strings, and flags. The copy constructor copies these values and
 * shares the foodItem reference. It resets Z_PK to 0 and clears orderMenuItem, so the copy starts
 * with no parent. OrderMenuItemEntity.reset builds its food items this way and restores Z_PK only
 * when copyKeys is true.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.OrderFoodItemDAO;

import java.io.Serializable;

/**
 * Order food item.
 */
public class OrderFoodItemEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String priceStyle;
	public int quantity;
	public String quantityStyle;
	public FoodItemEntity foodItem;
	public OrderMenuItemEntity orderMenuItem;
	public double price;
	public int calories;
	
	public String flags;

	public OrderFoodItemEntity(int Z_PK, int calories, double price, String priceStyle, int quantity, String quantityStyle, FoodItemEntity foodItem, OrderMenuItemEntity orderMenuItem, String flags) {
		this.Z_PK = Z_PK;
		this.priceStyle = priceStyle;
		this.quantity = quantity;
		this.quantityStyle = quantityStyle;
		this.foodItem = foodItem;
		this.orderMenuItem = orderMenuItem;
		this.price = price;
		this.calories = calories;
		this.flags = flags;
	}

	public OrderFoodItemEntity() {
	}

	/**
	 * copy constructor - the copy has no Z_PK and no parent orderMenuItem.
	 */
	public OrderFoodItemEntity(OrderFoodItemEntity orderFoodItem) {
		this.Z_PK = 0;
		this.priceStyle = orderFoodItem.priceStyle;
		this.quantity = orderFoodItem.quantity;
		this.quantityStyle = orderFoodItem.quantityStyle;
		this.foodItem = orderFoodItem.foodItem;
		this.orderMenuItem = null;
		this.price = orderFoodItem.price;
		this.calories = orderFoodItem.calories;
		this.flags = orderFoodItem.flags;
		
	}

	@Override
	public Class<?> getDAO() {
		return OrderFoodItemDAO.class;
	}

}
