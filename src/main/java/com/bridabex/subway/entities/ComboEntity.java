/*
 * Holds one combo record with price, title, availability flags and date strings, linked to a menu
 * and a store item collection, and names ComboDao as its persistence class.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.ComboDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ComboEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String key;
	public double price;
	public String title;
	public StoreItemCollectionEntity sic;
	public List<OrderComboEntity> orderCombo;
	public String columnNames;
	public String columnPrefix;
	public boolean devOnly;	
	public boolean disabled;
	public String endDate;
	public String flags;
	public String startDate;
	public String version;
	public MenuEntity menu;
	
	/**
	 * Stores every argument unchanged and gives orderCombo a new empty list, which is not a
	 * parameter; dates stay as the strings passed in, with no parsing.
	 */
	public ComboEntity(int z_PK, String key, double price, String title,
			StoreItemCollectionEntity sic, String columnNames,
			String columnPrefix, boolean devOnly, boolean disabled,
			String endDate, String flags, String startDate, String version,
			MenuEntity menu) {
		super();
		Z_PK = z_PK;
		this.key = key;
		this.price = price;
		this.title = title;
		this.sic = sic;
		this.orderCombo = new ArrayList<OrderComboEntity>();
		this.columnNames = columnNames;
		this.columnPrefix = columnPrefix;
		this.devOnly = devOnly;
		this.disabled = disabled;
		this.endDate = endDate;
		this.flags = flags;
		this.startDate = startDate;
		this.version = version;
		this.menu = menu;
	}
	
	/**
	 * Leaves orderCombo null.
	 */
	public ComboEntity() {
		super();
	}

	@Override
	public Class<?> getDAO()
	{
		return ComboDao.class;
	}
}
