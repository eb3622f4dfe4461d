/*
 * Holds one food-item record: build and layer positions, image names for several build sizes,
 * prices, tax code, availability fields, nutrition and pizza-variant links, plus four relation
 * lists to build commands, build infos, default-for build infos and order food items. The full
 * constructor copies every scalar and reference argument and starts the four lists empty, while
 * the no-argument constructor leaves them null. FoodItemDao is returned as its persistence class.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.FoodItemDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FoodItemEntity extends SubwayEntity implements Serializable {

	public int Z_PK;
	public int buildPosition;
	public int calories;
	public String category;
	public String category2;
	public String defaultPriceStyle;
	public String defaultQuantityStyle;
	public String desc;
	public String displayName;
	public String flags;
	public String fourInchLayerImageName;
	public String group;
	public String groupStyle;
	public String imageName;
	public String key;
	public String overlayImage;
	public int position;
	public double price;
	public int saladBuildPosition;
	public String saladLayerImageName;
	public String subLayerImageName;
	public int taxCode;
	public double deluxePrice;
	public NutritionEntity nutrition;
	public StoreItemCollectionEntity sic;
	public List<BuildCommandEntity> buildCommands;
	public List<BuildInfoEntity> buildInfos;
	public List<BuildInfoEntity> defaultForBuildInfos;
	public List<OrderFoodItemEntity> orderFoodItems;
	public boolean disabled;
	public String startDate;
	public String endDate;
	public String version;
	public boolean devOnly;
	public int breakfastBuildPosition;
	public String smallLayerImageName;
	public String smallOverlayImage;
	public String fourInchOverlayImage;
	public String portion;
	public FoodItemVariantEntity pizzaVariant;
	
	/**
	 * Sets nothing, so all four relation lists and every reference stay null and every number
	 * stays 0 until assigned.
	 */
	public FoodItemEntity() {
	}
	
	/**
	 * Argument order does not follow field order: fourInchLayerImageName, fourInchOverlayImage,
	 * pizzaVariant and deluxePrice come last, after portion. With this many adjacent String and
	 * int parameters a swapped argument still compiles, so check positions when adding a column.
	 */
	public FoodItemEntity(int z_PK, int buildPosition, int calories,
			String category, String category2, String defaultPriceStyle,
			String defaultQuantityStyle, String desc, String displayName,
			String flags, String group, String groupStyle, String imageName,
			String key, String overlayImage, int position, double price,
			int saladBuildPosition, String saladLayerImageName,
			String subLayerImageName, int taxCode, NutritionEntity nutrition,
			StoreItemCollectionEntity sic, boolean disabled, String startDate,
			String endDate, String version, boolean devOnly,
			int breakfastBuildPosition, String smallLayerImageName, String smallOverlayImage, String portion, 
			String fourInchLayerImageName, String fourInchOverlayImage, FoodItemVariantEntity pizzaVariant, double deluxePrice) {
		super();
		this.Z_PK = z_PK;
		this.buildPosition = buildPosition;
		this.calories = calories;
		this.category = category;
		this.category2 = category2;
		this.defaultPriceStyle = defaultPriceStyle;
		this.defaultQuantityStyle = defaultQuantityStyle;
		this.desc = desc;
		this.displayName = displayName;
		this.flags = flags;
		this.fourInchLayerImageName = fourInchLayerImageName;
		this.group = group;
		this.groupStyle = groupStyle;
		this.imageName = imageName;
		this.key = key;
		this.overlayImage = overlayImage;
		this.position = position;
		this.price = price;
		this.saladBuildPosition = saladBuildPosition;
		this.saladLayerImageName = saladLayerImageName;
		this.subLayerImageName = subLayerImageName;
		this.taxCode = taxCode;
		this.nutrition = nutrition;
		this.sic = sic;
		// The four lists are not parameters; each full construction gets its own new empty
		// ArrayList, so adding to one item's list never touches another item's.
		this.buildCommands = new ArrayList<BuildCommandEntity>();
		this.buildInfos = new ArrayList<BuildInfoEntity>();
		this.defaultForBuildInfos = new ArrayList<BuildInfoEntity>();
		this.orderFoodItems = new ArrayList<OrderFoodItemEntity>();
		this.disabled = disabled;
		this.startDate = startDate;
		this.endDate = endDate;
		this.version = version;
		this.devOnly = devOnly;
		this.breakfastBuildPosition = breakfastBuildPosition;
		this.smallLayerImageName = smallLayerImageName;
		this.smallOverlayImage = smallOverlayImage;
		this.fourInchOverlayImage = fourInchOverlayImage;
		this.portion = portion;
		this.pizzaVariant = pizzaVariant;
		this.deluxePrice = deluxePrice;
	}
	
	@Override
	public Class<?> getDAO()
	{
		// Returns the class object, not a DAO instance.
		return FoodItemDao.class;
	}
}
