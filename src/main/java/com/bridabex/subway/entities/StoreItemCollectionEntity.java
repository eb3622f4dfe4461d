/*
 * Groups stores with specials, food items, build info, menus, menu items, combos, variants, levels
 * and resources under one record, with key, name, timestamps, a stale flag and a mode string. It
 * is saved through StoreItemCollectionDao. The no-argument constructor creates the lists, and the
 * full constructor runs it before copying its own arguments.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.StoreItemCollectionDao;

import java.util.ArrayList;
import java.util.List;

public class StoreItemCollectionEntity extends SubwayEntity implements java.io.Serializable
{
	/**
	 * Every list except resources starts empty, so eleven of the twelve lists are non-null after
	 * construction.
	 */
	public StoreItemCollectionEntity()
	{
		this.stores = new ArrayList<StoreEntity>();
		this.specials = new ArrayList<SpecialEntity>();
		this.foodItems = new ArrayList<FoodItemEntity>();
		this.buildInfos = new ArrayList<BuildInfoEntity>();
		this.menuItems = new ArrayList<MenuItemEntity>();
		this.combos = new ArrayList<ComboEntity>();
		this.mainMenus = new ArrayList<MainMenuEntity>();
		this.menus = new ArrayList<MenuEntity>();
		this.menuVariants = new ArrayList<MenuVariantEntity>();
		this.menuItemVariants = new ArrayList<MenuItemVariantEntity>();
		this.sicLevels = new ArrayList<SICLevelEntity>();
	}

	public StoreItemCollectionEntity(int primaryKey, 
			String key,
			java.util.Date modificationTime, 
			String name, 
			java.util.Date updatedOn,
			java.util.Date checkedTime,
			boolean stale,
			String mode)
	{
		// Must come first, as Java requires, and it is what creates the lists; without it this
		// constructor would leave them all null.
		this();
		this.Z_PK = primaryKey;
		this.key = key;
		this.modificationTime = modificationTime;
		this.name = name;
		this.updatedOn = updatedOn;
		this.checkedTime = checkedTime;
		this.stale = stale;
		this.mode = mode;
	}
	
	@Override
	public Class<?> getDAO() { return StoreItemCollectionDao.class; }

	public int Z_PK;

	public String key;

	public java.util.Date modificationTime;

	public String name;

	public java.util.Date updatedOn;
	
	public java.util.Date checkedTime;
	
	public List<StoreEntity> stores;

	public List<SpecialEntity> specials;
	
	public List<FoodItemEntity> foodItems;
	
	public List<BuildInfoEntity> buildInfos;
	
	public List<MenuItemEntity> menuItems;
	
	public List<ComboEntity> combos;
	
	public List<MainMenuEntity> mainMenus;
	
	public List<MenuEntity> menus;
	
	public List<MenuVariantEntity> menuVariants;
	
	public List<MenuItemVariantEntity> menuItemVariants;
	
	public List<SICLevelEntity> sicLevels;
	
	/**
	 * Neither constructor creates this list, so it stays null until assigned and needs a null
	 * check before use.
	 */
	public List<ResourceEntity> resources;
	
	public boolean stale;
	
	public String mode;
}
