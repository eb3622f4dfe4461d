/*
 * Holds one menu-item record: categories, combo placement and price, several size prices, labels,
 * package data, nutrition, an alias link and availability fields, with relation lists for build
 * commands, menus, order menu items, variants and aliases. The full constructor copies its
 * arguments and starts those five lists empty. getAssociatedMenu looks up a menu by this item's
 * category through a new MenuEntityDao, and a static helper builds localized build-bar category
 * labels.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.MenuEntityDao;
import com.bridabex.subway.dao.MenuItemDao;
import com.bridabex.subway.service.Localizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuItemEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public int calories;
	public String category;
	public String category2;
	public int column;
	public String comboCategory;
	public int comboColumn;
	public int comboPosition;
	public double comboPrice;
	public String desc;
	public String displayName;
	public String flags;
	public String flavorFoodCategories;
	public String imageName;
	public String key;
	public String label1;
	public String label2;
	public String packageName;
	public int packageQuantity;
	public double position;
	public int prepTime;
	public double price;
	public double price3;
	public double price4;
	public double price6;
	public double price12;
	public double priceSalad;
	public int taxCode;
	/**
	 * Set from the constructor argument, while the aliases list starts empty and is not filled by
	 * this class.
	 */
	public MenuItemEntity aliasFor;
	public NutritionEntity nutrition;
	public StoreItemCollectionEntity sic;
	public List<BuildCommandEntity> buildCommands;	
	public List<MenuEntity> menus;
	public List<OrderMenuItemEntity> orderMenuItem;
	public List<MenuItemVariantEntity> variants;
	public List<MenuItemEntity> aliases;
	public boolean disabled;
	public String startDate;
	public String endDate;
	public String version;
	public boolean devOnly;
	public String overlayImage;
	public ComboValuesEntity kidsCombo;
	
	public MenuItemEntity() {
		super();
	}

	/**
	 * Argument order does not match field order: price3, overlayImage, kidsCombo and price4 come
	 * last, after devOnly, while price, price6, price12 and priceSalad sit in the middle.
	 */
	public MenuItemEntity(int z_PK, int calories, String category,
			String category2, int column, String comboCategory,
			int comboColumn, int comboPosition, double comboPrice, String desc,
			String displayName, String flags, String flavorFoodCategories,
			String imageName, String key, String label1, String label2,
			String packageName, int packageQuantity, double position,
			int prepTime, double price, double price6, double price12,
			double priceSalad, int taxCode, NutritionEntity nutrition,
			StoreItemCollectionEntity sic, MenuItemEntity aliasFor,
			boolean disabled, String startDate, String endDate, String version,
			boolean devOnly, double price3, String overlayImage, ComboValuesEntity kidsCombo, double price4) {
		super();
		Z_PK = z_PK;
		this.calories = calories;
		this.category = category;
		this.category2 = category2;
		this.column = column;
		this.comboCategory = comboCategory;
		this.comboColumn = comboColumn;
		this.comboPosition = comboPosition;
		this.comboPrice = comboPrice;
		this.desc = desc;
		this.displayName = displayName;
		this.flags = flags;
		this.flavorFoodCategories = flavorFoodCategories;
		this.imageName = imageName;
		this.key = key;
		this.label1 = label1;
		this.label2 = label2;
		this.packageName = packageName;
		this.packageQuantity = packageQuantity;
		this.position = position;
		this.prepTime = prepTime;
		this.price = price;
		this.price6 = price6;
		this.price12 = price12;
		this.priceSalad = priceSalad;
		this.taxCode = taxCode;
		this.nutrition = nutrition;
		this.sic = sic;
		this.aliasFor = aliasFor;
		// None of the five lists is a parameter; each gets a new empty ArrayList, whereas the
		// no-argument constructor leaves them null.
		this.buildCommands = new ArrayList<BuildCommandEntity>();
		this.menus = new ArrayList<MenuEntity>();
		this.orderMenuItem = new ArrayList<OrderMenuItemEntity>();
		this.variants = new ArrayList<MenuItemVariantEntity>();
		this.aliases = new ArrayList<MenuItemEntity>();
		this.disabled = disabled;
		this.startDate = startDate;
		this.endDate = endDate;
		this.version = version;
		this.devOnly = devOnly;
		this.price3 = price3;
		this.overlayImage = overlayImage;
		this.kidsCombo = kidsCombo;
		this.price4 = price4;
	}
	
	/**
	 * Creates a fresh MenuEntityDao on each call and passes category as the lookup argument;
	 * nothing is cached on this entity, so each call repeats the lookup.
	 */
	public MenuEntity getAssociatedMenu()
	{
		MenuEntityDao menuDao = new MenuEntityDao();
		return menuDao.fetchAssociatedMenu(category);
	}

	/**
	 * Builds a new five-element array on each call, each entry being an internal name, a colon,
	 * then Localizer.translate of that name; for example the first is "Bread:" followed by
	 * translate("Bread", "Bread"). Splitting an entry on its first colon recovers both parts.
	 */
	public static String[] getBuildBarButtonCategoriesArray() {
		return new String[]{"Bread:" + Localizer.translate("Bread", "Bread"),
							"Cheese:" + Localizer.translate("Cheese", "Cheese"),
							"Veggie:" + Localizer.translate("Veggie", "Veggie"),
							"Sauce:" + Localizer.translate("Sauce", "Sauce"),
							"Meal:" + Localizer.translate("Meal", "Meal")};
	}

	@Override
	public Class<?> getDAO()
	{
		return MenuItemDao.class;
	}

	public void addMenusObject(MenuEntity menu) {
		
	}

	public void removeMenusObject(MenuEntity menu) {
		
	}
}
