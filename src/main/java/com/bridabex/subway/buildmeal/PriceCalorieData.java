package com.bridabex.subway.buildmeal;

/**
 * One line of a price panel: a description with its price and calories.
 */
public final class PriceCalorieData {
	public String description;
	public double price;
	public int calories;

	public PriceCalorieData(String description, double price, int calories) {
		this.description = description;
		this.price = price;
		this.calories = calories;
	}
}
