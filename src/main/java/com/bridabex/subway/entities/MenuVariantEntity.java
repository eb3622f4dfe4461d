/*
 * Holds one menu variant: its display, naming and button strings, portion factors, hidden flag,
 * position and item count. It also links to its menu, build info, store item collection and the
 * menu item variants under it. The full constructor copies every argument and starts
 * menuItemVariants as a new empty list, so variants are added afterwards. getDAO names
 * MenuVariantDao for this type.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.MenuVariantDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuVariantEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String displayName;
	public String foodCategory;
	public String fullNameFormat;
	public boolean isHidden;
	public String key;
	public String menuItemPriceColumn;
	public double portionFactor;
	public double veggiePortionFactor;
	public BuildInfoEntity buildInfo;
	public StoreItemCollectionEntity sic;
	public double extraPortionFactor;
	public String flags;
	public int position;
	public String buttonLabel;
	public int itemCount;

	public MenuEntity menu;
	public List<MenuItemVariantEntity> menuItemVariants;


	public MenuVariantEntity(int Z_PK, String displayName, String foodCategory, String fullNameFormat, boolean isHidden, String key, String menuItemPriceColumn, double portionFactor, double veggiePortionFactor, BuildInfoEntity buildInfo, MenuEntity menu, StoreItemCollectionEntity sic, double extraPortionFactor, String flags, int position, String buttonLabel, int itemCount) {
		this.Z_PK = Z_PK;
		this.displayName = displayName;
		this.foodCategory = foodCategory;
		this.fullNameFormat = fullNameFormat;
		this.isHidden = isHidden;
		this.key = key;
		this.menuItemPriceColumn = menuItemPriceColumn;
		this.portionFactor = portionFactor;
		this.veggiePortionFactor = veggiePortionFactor;
		this.buildInfo = buildInfo;
		this.menu = menu;
		this.sic = sic;
		this.menuItemVariants = new ArrayList<MenuItemVariantEntity>();
		this.extraPortionFactor = extraPortionFactor;
		this.flags = flags;
		this.position = position;
		this.buttonLabel = buttonLabel;
		this.itemCount = itemCount;
	}

	public MenuVariantEntity() {
		// Only flags is set here, to an empty string rather than null. menuItemVariants stays
		// null, unlike with the full constructor, and every other field keeps its Java default.
		this.flags = "";
	}

	@Override
	public Class<?> getDAO() {
		return MenuVariantDao.class;
	}

}
