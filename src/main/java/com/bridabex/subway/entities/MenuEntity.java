/*
 * Holds one menu record with cart layout numbers, category strings, availability fields and a
 * combo link, plus lists of its items, main menus and variants. The no-argument constructor
 * creates the three lists and sets flags to the empty string; the full constructor calls it first,
 * so both paths end with non-null lists and non-null flags.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.MenuEntityDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuEntity extends SubwayEntity implements Serializable {
	public List<MenuItemEntity> items;
	public List<MainMenuEntity> mainMenus;
	public List<MenuVariantEntity> variants;
	
	public int Z_PK;
	public String buttonCategories;
	public int cartColumnWidth;
	public double cartImageReduction;
	public int cartItemsPerRow;
	public String desc;
	public String imageName;
	public String key;
	public String title;
	public String type;
	public StoreItemCollectionEntity sic;
	public String menuItemCategories;
	public boolean disabled;
	public String startDate;
	public String endDate;
	public String version;
	public boolean devOnly;
	public String flags;
	public ComboEntity combo;
	public String updateCommands;
	
	public MenuEntity(int z_PK, String buttonCategories, int cartColumnWidth,
			double cartImageReduction, int cartItemsPerRow, String desc,
			String imageName, String key, String title, String type,
			StoreItemCollectionEntity sic, String menuItemCategories,
			boolean disabled, String startDate, String endDate, String version,
			boolean devOnly, String flags, ComboEntity combo,
			String updateCommands) {
		// Runs the no-argument constructor first so the three lists exist before any field is set.
		this();
		Z_PK = z_PK;
		this.buttonCategories = buttonCategories;
		this.cartColumnWidth = cartColumnWidth;
		this.cartImageReduction = cartImageReduction;
		this.cartItemsPerRow = cartItemsPerRow;
		this.desc = desc;
		this.imageName = imageName;
		this.key = key;
		this.title = title;
		this.type = type;
		this.sic = sic;
		this.menuItemCategories = menuItemCategories;
		this.disabled = disabled;
		this.startDate = startDate;
		this.endDate = endDate;
		this.version = version;
		this.devOnly = devOnly;
		// Replaces the empty flags set by this() only with a non-null argument: null keeps "",
		// while "X" would be stored as "X".
		this.flags = flags == null ? "" : flags;
		this.combo = combo;
		this.updateCommands = updateCommands;
	}

	public MenuEntity() {
		items = new ArrayList<MenuItemEntity>();
		mainMenus = new ArrayList<MainMenuEntity>();
		variants = new ArrayList<MenuVariantEntity>();
		
		this.flags = "";
	}
	
	@Override
	public Class<?> getDAO() {
		return MenuEntityDao.class;
	}
}
