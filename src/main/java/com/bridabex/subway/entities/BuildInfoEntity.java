/*
 * Holds one build-info record with image names, a key, a store item collection link and lists of
 * food items and menu variants. The full constructor starts all three lists empty and fills
 * defaults for two fields.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.BuildInfoDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BuildInfoEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String baseImage;
	public String doneAddImage;
	public String foodCategory;
	public String key;
	public String meatImage;
	public String smallBaseImage;
	public List<FoodItemEntity> defaultFoodItems;
	public List<FoodItemEntity> foodItems;
	public StoreItemCollectionEntity sic;
	public List<MenuVariantEntity> menuVariants;
	public String defaultFoodItemKeys;
	public String comboType;
	
	/**
	 * key must be non-null: the constructor calls key.equals on it, so a null key throws
	 * NullPointerException before the remaining fields are set.
	 */
	public BuildInfoEntity(int z_PK, String baseImage, String doneAddImage,
			String foodCategory, String key, String meatImage,
			StoreItemCollectionEntity sic, String defaultFoodItemKeys, String smallBaseImage, String comboType) {
		super();
		Z_PK = z_PK;
		this.baseImage = baseImage;
		this.doneAddImage = doneAddImage;
		this.foodCategory = foodCategory;
		this.key = key;
		this.meatImage = meatImage;
		this.sic = sic;
		this.defaultFoodItems = new ArrayList<FoodItemEntity>();
		this.foodItems = new ArrayList<FoodItemEntity>();
		this.menuVariants = new ArrayList<MenuVariantEntity>();
		this.defaultFoodItemKeys = defaultFoodItemKeys;
		// BI-0002 falls back to a default food item when none is given
		if(this.key.equals("BI-0002") && this.defaultFoodItemKeys == null) {
			this.defaultFoodItemKeys = "FI-0036";
		}
		this.smallBaseImage = smallBaseImage;
		// A null comboType is stored as the empty string, so readers can compare it without a null
		// check.
		this.comboType = comboType == null ? "" : comboType;
	}
	
	/**
	 * Leaves the three lists and comboType null, so code using this constructor has to assign
	 * them.
	 */
	public BuildInfoEntity() {
		super();
	}

	@Override
	public Class<?> getDAO()
	{
		return BuildInfoDao.class;
	}
}
