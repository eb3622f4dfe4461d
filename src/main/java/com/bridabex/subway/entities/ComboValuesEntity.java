/*
 * Holds one combo-values record: a category, column, position and price for a single menu item,
 * with ComboValuesDao as its persistence class.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.ComboValuesDao;

import java.io.Serializable;

public class ComboValuesEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String category;
	public int column;
	public int position;
	public double price;
	public MenuItemEntity menuItem;

	/**
	 * Copies the arguments unchanged with no validation.
	 */
	public ComboValuesEntity(int z_PK, String category, int column,
			int position, double price, MenuItemEntity menuItem) {
		super();
		Z_PK = z_PK;
		this.category = category;
		this.column = column;
		this.position = position;
		this.price = price;
		this.menuItem = menuItem;
	}

	public ComboValuesEntity() {
		super();
	}
	
	@Override
	public Class<?> getDAO()
	{
		return ComboValuesDao.class;
	}
}
