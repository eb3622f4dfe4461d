/*
 * Holds one food-item variant record: build position, left, right and whole image pairs, half and
 * whole portions and a price, linked back to a food item.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.FoodItemVariantDao;

public class FoodItemVariantEntity extends SubwayEntity {

	public int Z_PK;
	public int buildPosition;
	public String leftImage;
	public String leftOverlayImage;
	public String rightImage;
	public String rightOverlayImage;
	public String wholeImage;
	public String wholeOverlayImage;
	public FoodItemEntity pizzaVariantFoodItem;
	public double halfPortion;
	public double wholePortion;
	public double price;
	
	/**
	 * The only constructor; every field starts at null or 0 and has to be assigned directly.
	 */
	public FoodItemVariantEntity() {
		super();
	}

	@Override
	public Class<?> getDAO() {
		return FoodItemVariantDao.class;
	}
}
