/*
 * Holds one build-command record as public fields, tied to a food item and a menu item, and names
 * BuildCommandDao as the class that persists it.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.BuildCommandDao;

import java.io.Serializable;

public class BuildCommandEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String attributeName;
	public String attributeValue;
	public String command;
	public int position;
	public String property;
	public String value;
	public FoodItemEntity foodItem; 
	public MenuItemEntity menuItem;
	
	/**
	 * Copies each argument straight into its field with no checks, so null foodItem or menuItem
	 * references are kept as given.
	 */
	public BuildCommandEntity(int z_PK, String attributeName,
			String attributeValue, String command, int position,
			String property, String value, FoodItemEntity foodItem,
			MenuItemEntity menuItem) {
		super();
		Z_PK = z_PK;
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.command = command;
		this.position = position;
		this.property = property;
		this.value = value;
		this.foodItem = foodItem;
		this.menuItem = menuItem;
	}	
	
	public BuildCommandEntity() {
		super();
	}
	@Override
	public Class<?> getDAO()
	{
		return BuildCommandDao.class;
	}
}
