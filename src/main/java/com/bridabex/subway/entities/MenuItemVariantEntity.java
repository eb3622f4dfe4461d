/*
 * Holds one menu-item variant record linking a menu item to a menu variant with its own calories,
 * key, position and price, and offers a copy constructor that builds a new instance with Z_PK
 * reset to 0.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.MenuItemVariantDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MenuItemVariantEntity extends SubwayEntity implements Serializable {
 
	public int Z_PK;
	public int calories;
	public String key;
	public double position;
	public double price;
	public String commands;
	public String flags;
	public String imageName;	
	public MenuItemEntity menuItem;
	public MenuVariantEntity menuVariant;
	public List<OrderMenuItemEntity> orderMenuItem;
	public StoreItemCollectionEntity sic;
	public boolean disabled;
	public Date startDate;
	public Date endDate;
	public String version;
	public boolean devOnly;
	
	public MenuItemVariantEntity(int z_PK, int calories, String key,
			double position, double price,
			MenuItemEntity menuItem,MenuVariantEntity menuVariant)
	{
		super();
		Z_PK = z_PK;
		this.calories = calories;
		this.key = key;
		this.position = position;
		this.price = price;
		this.menuItem = menuItem;
		this.menuVariant = menuVariant;
		this.orderMenuItem = new ArrayList<OrderMenuItemEntity>();
	}

	/**
	 * Copies calories, key, position, price and the two entity references (shared, not cloned),
	 * sets Z_PK to 0 and makes a new empty orderMenuItem list; the other fields stay null or
	 * false. A null variant throws NullPointerException.
	 */
	public MenuItemVariantEntity(MenuItemVariantEntity variant)
	{
		Z_PK = 0;
		this.calories = variant.calories;
		this.key = variant.key;
		this.position = variant.position;
		this.price = variant.price;
		this.menuItem = variant.menuItem;
		this.menuVariant = variant.menuVariant;
		this.orderMenuItem = new ArrayList<OrderMenuItemEntity>();
	}

	public MenuItemVariantEntity() {
		super();
	}	
	@Override
	public Class<?> getDAO() {
		return MenuItemVariantDao.class;
	}
}
