/*
 * Holds nutrition values for a food item or menu item: energy, fats, carbohydrates, minerals and
 * vitamins as doubles, plus a description and a serving size with its unit. The full constructor
 * copies every value and both links. The short constructor fills only calories and serving size,
 * leaving every other nutrient at 0.0 and both links null. The empty constructor leaves all fields
 * at their defaults, and getDAO points to NutritionEntityDao.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.NutritionEntityDao;

import java.io.Serializable;

/**
 * Nutritional information.
 */
public class NutritionEntity extends SubwayEntity implements Serializable {
	/**
	 * Only the full constructor sets Z_PK; the short and empty constructors leave it at 0.
	 */
	public int Z_PK;
	public double calcium;
	public double calories;
	public double caloriesFromFat;
	public double carbohydrates;
	public double cholesterol;
	public String desc;
	public double dietaryFiber;
	public double iron;
	public double magnesium;
	public double manganese;
	public double monounsaturatedFat;
	public double niacin;
	public double phosphorous;
	public double polyunsaturatedFat;
	public double potassium;
	public double protein;
	public double riboflavin;
	public double saturatedFat;
	/**
	 * servingSize is a bare number whose meaning comes from servingSizeUnit, which is stored
	 * separately and may be null when the empty constructor is used.
	 */
	public double servingSize;
	public String servingSizeUnit;
	public double sodium;
	public double sugars;
	public double thiamin;
	public double totalFat;
	public double transFat;
	public double vitamineA;
	public double vitamineB3;
	public double vitamineB5;
	public double vitamineB6;
	public double vitamineB12;
	public double vitamineC;
	public double vitamineE;
	public double zinc;
	/**
	 * The full constructor accepts both foodItem and menuItem, and nothing here requires exactly
	 * one of them to be set. Both shorter constructors leave the two links null.
	 */
	public FoodItemEntity foodItem;
	public MenuItemEntity menuItem;
	
	public NutritionEntity(int Z_PK, double calcium, double calories, double caloriesFromFat, double carbohydrates, double cholesterol, String desc, double dietaryFiber, double iron, double magnesium, double manganese, double monounsaturatedFat, double niacin, double phosphorous, double polyunsaturatedFat, double potassium, double protein, double riboflavin, double saturatedFat, double servingSize, String servingSizeUnit, double sodium, double sugars, double thiamin, double totalFat, double transFat, double vitamineA, double vitamineB3, double vitamineB5, double vitamineB6, double vitamineB12, double vitamineC, double vitamineE, double zinc, FoodItemEntity foodItem, MenuItemEntity menuItem) {
		this.Z_PK = Z_PK;
		this.calcium = calcium;
		this.calories = calories;
		this.caloriesFromFat = caloriesFromFat;
		this.carbohydrates = carbohydrates;
		this.cholesterol = cholesterol;
		this.desc = desc;
		this.dietaryFiber = dietaryFiber;
		this.iron = iron;
		this.magnesium = magnesium;
		this.manganese = manganese;
		this.monounsaturatedFat = monounsaturatedFat;
		this.niacin = niacin;
		this.phosphorous = phosphorous;
		this.polyunsaturatedFat = polyunsaturatedFat;
		this.potassium = potassium;
		this.protein = protein;
		this.riboflavin = riboflavin;
		this.saturatedFat = saturatedFat;
		this.servingSize = servingSize;
		this.servingSizeUnit = servingSizeUnit;
		this.sodium = sodium;
		this.sugars = sugars;
		this.thiamin = thiamin;
		this.totalFat = totalFat;
		this.transFat = transFat;
		this.vitamineA = vitamineA;
		this.vitamineB3 = vitamineB3;
		this.vitamineB5 = vitamineB5;
		this.vitamineB6 = vitamineB6;
		this.vitamineB12 = vitamineB12;
		this.vitamineC = vitamineC;
		this.vitamineE = vitamineE;
		this.zinc = zinc;
		this.foodItem = foodItem;
		this.menuItem = menuItem;
	}

	/**
	 * alternate constructor setting only calories and serving size.
	 */
	public NutritionEntity(int calories, int servingSize, String servingSizeUnit) {
		// The int arguments widen to double on assignment, so this constructor only takes whole
		// values: for example, calories 250 and servingSize 6 are stored as 250.0 and 6.0.
		this.calories = calories;
		this.servingSize = servingSize;
		this.servingSizeUnit = servingSizeUnit;
	}

	public NutritionEntity() {
	}

	@Override
	public Class<?> getDAO() {
		return NutritionEntityDao.class;
	}

}
