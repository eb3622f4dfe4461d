/*
 * Imports store item collections, stores and configuration from JSON into local SQLite entities,
 * and offers lookups and helpers for orders, settings, favorites and menu data. The central path
 * is importStoreItemCollection. It finds or creates the collection by key, then inside one
 * database transaction upserts food items, build infos, menu items, menu variants, item variants,
 * combos, menus, main menus, specials and resources. Later sections look up rows that earlier
 * sections saved, so the order matters. populateStore copies a store dictionary into a
 * StoreEntity, rebuilds its drop-off locations and item exceptions, and picks its collection key.
 * Other than readFile, loadStoreItemCollection and loadStoreItemCollectionFromResource, the
 * methods are static, and most create a fresh DAO for each call.
 */
package com.bridabex.subway.service;

import android.app.Activity;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.ordering.ApptWindow;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.dao.BaseDao;
import com.bridabex.subway.dao.BuildCommandDao;
import com.bridabex.subway.dao.BuildInfoDao;
import com.bridabex.subway.dao.ComboDao;
import com.bridabex.subway.dao.ComboValuesDao;
import com.bridabex.subway.dao.ConfigurationDao;
import com.bridabex.subway.dao.FavoriteStoreDao;
import com.bridabex.subway.dao.FoodItemDao;
import com.bridabex.subway.dao.FoodItemVariantDao;
import com.bridabex.subway.dao.ItemAvailableExceptionDao;
import com.bridabex.subway.dao.ItemPriceExceptionDao;
import com.bridabex.subway.dao.MainMenuDao;
import com.bridabex.subway.dao.MenuEntityDao;
import com.bridabex.subway.dao.MenuItemDao;
import com.bridabex.subway.dao.MenuItemVariantDao;
import com.bridabex.subway.dao.MenuVariantDao;
import com.bridabex.subway.dao.NutritionEntityDao;
import com.bridabex.subway.dao.OrderDiscountEntityDao;
import com.bridabex.subway.dao.OrderEntityDao;
import com.bridabex.subway.dao.OrderFoodItemDAO;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.dao.ResourceDao;
import com.bridabex.subway.dao.SICLevelDao;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.dao.SpecialEntityDao;
import com.bridabex.subway.dao.StoreDropOffLocationDao;
import com.bridabex.subway.dao.StoreEntityDao;
import com.bridabex.subway.dao.StoreExceptionsDao;
import com.bridabex.subway.dao.StoreItemCollectionDao;
import com.bridabex.subway.entities.BuildCommandEntity;
import com.bridabex.subway.entities.BuildInfoEntity;
import com.bridabex.subway.entities.ComboEntity;
import com.bridabex.subway.entities.ComboValuesEntity;
import com.bridabex.subway.entities.ConfigurationEntity;
import com.bridabex.subway.entities.FavoriteStoreEntity;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.FoodItemVariantEntity;
import com.bridabex.subway.entities.ItemAvailableExceptionEntity;
import com.bridabex.subway.entities.ItemPriceExceptionEntity;
import com.bridabex.subway.entities.MainMenuEntity;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.NutritionEntity;
import com.bridabex.subway.entities.OrderComboEntity;
import com.bridabex.subway.entities.OrderDiscountEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.ResourceEntity;
import com.bridabex.subway.entities.SICLevelEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.SpecialEntity;
import com.bridabex.subway.entities.StoreDropOffLocationEntity;
import com.bridabex.subway.entities.StoreDropOffScheduleEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreExceptionsEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.JsonHelper;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.ReflectionHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one lazily created instance whose only state is the asset manager; readFile needs it, and
 * the static methods do not.
 */
@SuppressWarnings("unchecked")
public final class EntityService {
	/**
	 * Shared instance, filled on the first getInstance call and kept afterwards.
	 */
	private static EntityService instance;
	private AssetManager assetManager;
	/**
	 * Key read from the latestClientVersion and minimumClientVersion objects in saveConfiguration.
	 */
	private static String platformKey = "Android";
	public static boolean dataLoaded;

	private EntityService(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	/**
	 * The manager passed on the first call is kept; managers passed on later calls have no effect
	 * once the instance exists.
	 */
	public static EntityService getInstance(AssetManager assetManager) {
		if (instance == null)
			instance = new EntityService(assetManager);

		return instance;
	}

	/**
	 * Takes the assets from the application context, so callers need no AssetManager of their own.
	 */
	public static EntityService getInstance() {
		AssetManager assetManager = SubwayApplication.getAppContext()
				.getAssets();
		return getInstance(assetManager);
	}

	/**
	 * Returns the first menu item found by package name in the store's current collection. The
	 * store must already have a collection, and the list must not be empty, or get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public static MenuItemEntity findMenuItem(StoreEntity store, String name) {
		StoreItemCollectionEntity sic = store.storeItemCollectionEntity;
		return (MenuItemEntity) new MenuItemDao().findByPackage(sic, name, true).get(0);
	}

	/**
	 * Reads an asset as text by joining lines with no separator between them. It stops before the
	 * first empty line that follows the first line, so anything below a blank line is not
	 * returned. On IOException it logs and returns what was read so far, which is an empty string
	 * if open failed.
	 */
	public final String readFile(String path) {
		StringBuilder text = new StringBuilder();
		try {
			InputStream is = assetManager.open(path);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			while (line != null) {
				text.append(line);
				line = br.readLine();
				// An empty line ends the read; for example, the lines "{", "" and "}" give "{".
				if (line != null && line.length() == 0)
					break;
			}
			is.close();
			br.close();
		} catch (IOException e) {
			Object[] args = { path };
			String info = "Error calling EntityService.readFile Method params: "
					+ Arrays.toString(args);
			Logger.logError(info, e);
		}
		return text.toString();
	}

	/**
	 * Imports the collection and attaches it to the store; it logs and returns null when the JSON
	 * cannot be processed, so callers must check for null.
	 */
	public final StoreItemCollectionEntity loadStoreItemCollection(JSONObject dict,
			StoreEntity store) {
		try {
			StoreItemCollectionEntity collection = attachStoreItemCollection(
					dict, store);
			return collection;
		} catch (JSONException e) {
			Logger.logError("Error calling loadStoreItemCollectionFromJSONDict JSONException");
		}
		return null;
	}

	/**
	 * Normalises a JSON value to an array. An array is returned as is, and an object becomes an
	 * array of its non-null values in key iteration order. Null or any other type gives null. For
	 * example, {"a":{...},"b":{...}} becomes a two-element array, so each section may arrive in
	 * either shape.
	 */
	public static JSONArray toJSONArray(Object objJSON) {
		JSONArray array = null;
		if (objJSON != null) {
			if (objJSON instanceof JSONArray)
				array = (JSONArray) objJSON;
			else if (objJSON instanceof JSONObject) {
				JSONObject obj = (JSONObject) objJSON;
				array = new JSONArray();
				for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
					Object v = obj.opt(iter.next());
					if (v != null)
						array.put(v);
				}
			}
		}
		return array;
	}

	/**
	 * Imports without attaching to any store; a JSONException becomes an unchecked
	 * RuntimeException whose message does not carry the cause.
	 */
	public static StoreItemCollectionEntity parseStoreItemCollection(
			JSONObject dict) {
		try {
			return importStoreItemCollection(dict);
		} catch (JSONException e) {
			throw new RuntimeException("Unable to parse JSONObject.");
		}
	}

	/**
	 * Imports the collection, then points the store at it and updates the store row so the link is
	 * persisted.
	 */
	private static StoreItemCollectionEntity attachStoreItemCollection(
			JSONObject dict, StoreEntity store) throws JSONException {
		StoreItemCollectionEntity sic = importStoreItemCollection(dict);

		store.storeItemCollectionEntity = sic;
		new StoreEntityDao().update(store);

		Utilities.appendDebugLog("1.SIC Loaded: "
				+ sic.modificationTime.toString());
		return sic;
	}

	/**
	 * Upserts a whole store item collection from its JSON dictionary. Rows are matched by key
	 * together with this collection's primary key, so the same key in another collection is a
	 * different row. The sections run in a fixed order because later ones look up earlier ones:
	 * food items before build commands, build infos before menu variants, menu items and variants
	 * before item variants, combos before menus, and menus before main menus.
	 */
	private static StoreItemCollectionEntity importStoreItemCollection(
			JSONObject dict) throws JSONException {
		// True only when the collection is created in this call. It then skips searching for
		// existing menu item variants and resources, where there would be nothing to find.
		boolean isUpdateMode = false;
		StoreItemCollectionEntity sic;
		try {
			Logger.logVerbose("loadStoreItemCollectionFromJSONDict");

			String sicKey = dict.optString("key");
			Logger.logVerbose(String.format("Fetching SIC with key: %s", sicKey));

			sic = new StoreItemCollectionDao()
					.findFirstWhere("Zkey = ?", new String[] { sicKey });
			if (sic == null) {
				Logger.logVerbose(String.format("Creating new SIC with key: %s",
						sicKey));
				sic = new StoreItemCollectionEntity();
				sic.key = sicKey;
				// The new collection is inserted before the transaction begins, so it has a
				// primary key for child rows and stays in place even if the import later rolls
				// back.
				new StoreItemCollectionDao().insert(sic);
				isUpdateMode = true;
			}

			sic.name = dict.optString("name");
			sic.modificationTime = DateUtils.parseIso8601DateTime(dict
					.optString("modificationTime"));

			Utilities.getInstance();
			Utilities.leaveBreadcrumb("EntityServices",
					"loadStoreItemCollectionFromJSONDictOrThrow",
					"sic.key=%s, sic.modificationTime=%s",
					sicKey,
					sic.modificationTime != null ? sic.modificationTime.toString()
							: null);

			SQLiteDatabase db = SubwayApplication.getDataManager().getDatabase();
			// Everything up to setTransactionSuccessful is one transaction. If any step throws,
			// the finally block ends it without success and SQLite rolls the changes back.
			db.beginTransaction();

			new StoreItemCollectionDao().update(sic);

			// A missing section makes toJSONArray return null, and that section is then skipped,
			// which leaves its existing rows untouched.
			JSONArray mainMenus = toJSONArray(dict.opt("mainMenus"));
			JSONArray menus = toJSONArray(dict.opt("menus"));
			JSONArray menuItemVariants = toJSONArray(dict
					.opt("menuItemVariants"));
			JSONArray menuVariants = toJSONArray(dict.opt("menuVariants"));
			JSONArray combos = toJSONArray(dict.opt("combos"));
			JSONArray specials = toJSONArray(dict.opt("specials"));
			JSONArray foodItems = toJSONArray(dict.opt("foodItems"));
			JSONArray buildInfos = toJSONArray(dict.opt("buildInfo"));
			JSONArray menuItems = toJSONArray(dict.opt("menuItems"));
			JSONArray resources = toJSONArray(dict.opt("resources"));

			BuildCommandDao buildCommandDao;
			FoodItemEntity foodItem;

			Utilities.getInstance();
			Utilities.leaveBreadcrumbSimple("EntityService", "loadFoodItems");
			if (foodItems != null) {
				int foodItemsCount = foodItems.length();
				for (int i = 0; i < foodItemsCount; i++) {
					JSONObject foodItemObj = foodItems.optJSONObject(i);
					String foodItemKey = foodItemObj.optString("key");

					// Matches an existing food item by key inside this collection; a new entity
					// gets the collection link here and is written by save at the end of the loop.
					foodItem = new FoodItemDao()
							.fetchFirstWithPredicate(
									"Zkey = ? AND Zsic = ?",
									new String[] { foodItemKey,
											String.valueOf(sic.Z_PK) });

					if (foodItem == null) {
						foodItem = new FoodItemEntity();
						foodItem.sic = sic;
					}
					foodItem.key = foodItemObj.optString("key");
					foodItem.category = foodItemObj.optString("category");
					foodItem.category2 = foodItemObj.optString("category2");
					foodItem.displayName = foodItemObj.optString("displayName");
					foodItem.position = foodItemObj.optInt("position");
					// The default of 0 may be replaced below by the nutrition calories.
					foodItem.calories = foodItemObj.optInt("calories", 0);
					foodItem.imageName = foodItemObj.optString("imageName");
					foodItem.overlayImage = foodItemObj
							.optString("overlayImage");
					foodItem.subLayerImageName = foodItemObj
							.optString("mealImage");
					foodItem.saladLayerImageName = foodItemObj
							.optString("saladMealImage");
					foodItem.group = foodItemObj.optString("group");
					foodItem.groupStyle = foodItemObj.optString("groupStyle");
					foodItem.defaultQuantityStyle = foodItemObj
							.optString("quantityStyle");
					foodItem.defaultPriceStyle = foodItemObj
							.optString("priceStyle");
					foodItem.buildPosition = foodItemObj.optInt("buildPosition");
					foodItem.saladBuildPosition = foodItemObj
							.optInt("saladBuildPosition");
					foodItem.taxCode = foodItemObj.optInt("taxCode");
					foodItem.flags = foodItemObj.optString("flags");
					foodItem.portion = foodItemObj.optString("portion");
					foodItem.disabled = foodItemObj.optBoolean("disabled");
					foodItem.devOnly = foodItemObj.optBoolean("devOnly");
					foodItem.startDate = foodItemObj.optString("startDate");
					foodItem.endDate = foodItemObj.optString("endDate");
					foodItem.version = foodItemObj.optString("version");
					foodItem.smallLayerImageName = foodItemObj
							.optString("smallMealImage");
					foodItem.smallOverlayImage = foodItemObj
							.optString("smallOverlayImage");

					foodItem.breakfastBuildPosition = foodItemObj
							.optInt("breakfastBuildPosition");
					foodItem.fourInchLayerImageName = foodItemObj
							.optString("mealImage4");
					foodItem.fourInchOverlayImage = foodItemObj
							.optString("mealImage4Overlay");

					JSONObject pizzaVariantObj = foodItemObj
							.optJSONObject("pizza");

					FoodItemVariantEntity pizzaVariant = foodItem.pizzaVariant;
					// A present pizza object creates or updates the single pizza variant. A new
					// variant is inserted first so it has a row before its fields are written and
					// updated. An absent object deletes any existing variant.
					if (pizzaVariantObj != null) {
						if (pizzaVariant == null) {
							pizzaVariant = new FoodItemVariantEntity();
							pizzaVariant.pizzaVariantFoodItem = foodItem;
							new FoodItemVariantDao().insert(pizzaVariant);
							foodItem.pizzaVariant = pizzaVariant;
						} else {
							pizzaVariant.pizzaVariantFoodItem = foodItem;
						}
						pizzaVariant.price = pizzaVariantObj.optDouble("price");
						pizzaVariant.halfPortion = pizzaVariantObj
								.optDouble("halfPortion");
						pizzaVariant.wholePortion = pizzaVariantObj
								.optDouble("wholePortion");

						pizzaVariant.leftImage = pizzaVariantObj
								.optString("leftImage");
						pizzaVariant.leftOverlayImage = pizzaVariantObj
								.optString("leftOverlayImage");
						pizzaVariant.rightImage = pizzaVariantObj
								.optString("rightImage");
						pizzaVariant.rightOverlayImage = pizzaVariantObj
								.optString("rightOverlayImage");
						pizzaVariant.wholeImage = pizzaVariantObj
								.optString("wholeImage");
						pizzaVariant.wholeOverlayImage = pizzaVariantObj
								.optString("wholeOverlayImage");
						pizzaVariant.buildPosition = pizzaVariantObj
								.optInt("buildPosition");

						new FoodItemVariantDao().update(pizzaVariant);
					} else if (pizzaVariant != null)
						new FoodItemVariantDao().delete(pizzaVariant);

					JSONObject nutritionDict = foodItemObj
							.optJSONObject("nutrition");
					if (nutritionDict != null) {
						NutritionEntity nutrition = foodItem.nutrition;
						if (nutrition == null) {
							nutrition = new NutritionEntity();
							foodItem.nutrition = nutrition;
							nutrition.foodItem = foodItem;
						}
						loadNutrition(nutrition, nutritionDict);
						// Nutrition calories override the item's calories when they are not 0.0.
						// optDouble gives NaN for a missing key, and NaN is not equal to 0.0, so a
						// nutrition block without calories sets the item's calories to (int) NaN,
						// which is 0.
						if (nutrition.calories != 0.0)
							foodItem.calories = (int) nutrition.calories;

						new NutritionEntityDao().save(nutrition);
					}

					// A missing price becomes NaN through optDouble; deluxePrice states the same
					// NaN default explicitly.
					foodItem.price = foodItemObj.optDouble("price");
					foodItem.deluxePrice = foodItemObj.optDouble("deluxePrice",
							Double.NaN);

					if (foodItem.group.equals("meat")) {
					}

					// New food items are written only here, by save, while new menu items below
					// are inserted as soon as they are created.
					new FoodItemDao().save(foodItem);
				}
			}

			BuildInfoEntity buildInfo;

			Utilities.getInstance();
			Utilities.leaveBreadcrumbSimple("EntityService", "loadBuildInfos");
			if (buildInfos != null) {
				for (int i = 0; i < buildInfos.length(); i++) {
					JSONObject buildInfoDict = buildInfos.optJSONObject(i);

					String buildInfoKey = buildInfoDict.optString("key");
					// Build infos are saved before the menu variants section, which resolves
					// buildInfoKey against them.
					buildInfo = (BuildInfoEntity) new BuildInfoDao()
							.fetchFirstWithPredicate(
									"Zkey = ? AND Zsic = ?",
									new String[] { buildInfoKey,
											String.valueOf(sic.Z_PK) });

					if (buildInfo == null)
						buildInfo = new BuildInfoEntity();
					buildInfo.sic = sic;

					buildInfo.key = buildInfoDict.optString("key");
					buildInfo.foodCategory = buildInfoDict.optString("foodCategory");
					buildInfo.baseImage = buildInfoDict.optString("baseImage");
					buildInfo.smallBaseImage = buildInfoDict.optString("smallBaseImage");
					buildInfo.doneAddImage = buildInfoDict.optString("doneAddImage");
					buildInfo.comboType = buildInfoDict.optString("comboType");
					buildInfo.defaultFoodItemKeys = buildInfoDict.optString("defaultFoodItemKeys");

					new BuildInfoDao().save(buildInfo);
				}
			}

			Utilities.getInstance();
			Utilities.leaveBreadcrumbSimple("EntityService", "loadMenuItems");
			if (menuItems != null) {
				int menuItemsCount = menuItems.length();
				for (int i = 0; i < menuItemsCount; i++) {
					MenuItemEntity menuItem;

					JSONObject menuItemObj = menuItems.optJSONObject(i);

					String menuItemKey = menuItemObj.optString("key");
					// A new menu item is inserted at once, so menuItem.Z_PK is set before its
					// build commands are deleted and reinserted by that key.
					menuItem = new MenuItemDao()
							.fetchFirstWhere("Zkey = ? AND Zsic = ?",
									new String[] { menuItemKey,
											String.valueOf(sic.Z_PK) });

					if (menuItem == null) {
						menuItem = new MenuItemEntity();
						menuItem.sic = sic;
						new MenuItemDao().insert(menuItem);
					}
					menuItem.key = menuItemObj.optString("key");
					menuItem.displayName = menuItemObj.optString("displayName");
					menuItem.desc = menuItemObj.optString("description");
					menuItem.calories = menuItemObj.optInt("calories", 0);
					menuItem.imageName = menuItemObj.optString("imageName");
					menuItem.overlayImage = menuItemObj
							.optString("overlayImage");
					menuItem.flags = menuItemObj.optString("flags");
					menuItem.flavorFoodCategories = menuItemObj
							.optString("flavorFoodCategories");
					menuItem.packageName = menuItemObj.optString("packageName");
					menuItem.packageQuantity = menuItemObj
							.optInt("packageQuantity");
					menuItem.prepTime = menuItemObj.optInt("prepTime");
					menuItem.taxCode = menuItemObj.optInt("taxCode");
					menuItem.price = menuItemObj.optDouble("price");
					menuItem.price3 = menuItemObj.optDouble("price3");
					menuItem.price4 = menuItemObj.optDouble("price4");
					menuItem.price6 = menuItemObj.optDouble("price6");
					menuItem.price12 = menuItemObj.optDouble("price12");
					menuItem.priceSalad = menuItemObj.optDouble("priceSalad");
					menuItem.category = menuItemObj.optString("category");
					menuItem.category2 = menuItemObj.optString("category2");
					menuItem.column = menuItemObj.optInt("column");
					menuItem.position = menuItemObj.optDouble("position");
					menuItem.label1 = menuItemObj.optString("label1");
					menuItem.label2 = menuItemObj.optString("label2");
					menuItem.comboCategory = menuItemObj.optString("comboCategory");
					menuItem.comboColumn = menuItemObj.optInt("comboColumn");
					menuItem.comboPosition = menuItemObj.optInt("comboPosition");
					menuItem.comboPrice = menuItemObj.optDouble("comboPrice");
					menuItem.disabled = menuItemObj.optBoolean("disabled");
					menuItem.devOnly = menuItemObj.optBoolean("devOnly");
					menuItem.startDate = menuItemObj.optString("startDate");
					menuItem.endDate = menuItemObj.optString("endDate");
					menuItem.version = menuItemObj.optString("version");

					JSONObject kidsComboDict = menuItemObj
							.optJSONObject("kidsCombo");
					// A kidsCombo object creates or updates the combo values. When the object is
					// gone, the existing values row is deleted, and the menu item's link is
					// cleared and saved.
					if (kidsComboDict != null) {
						ComboValuesEntity kidsCombo = menuItem.kidsCombo;
						if (kidsCombo == null) {
							kidsCombo = new ComboValuesEntity();
							menuItem.kidsCombo = kidsCombo;
						}

						kidsCombo.menuItem = menuItem;
						kidsCombo.category = kidsComboDict.optString("cat");
						kidsCombo.column = kidsComboDict.optInt("col");
						kidsCombo.position = kidsComboDict.optInt("pos");
						kidsCombo.price = kidsComboDict.optDouble("price");

						new ComboValuesDao().save(kidsCombo);
					} else if (menuItem.kidsCombo != null) {
						new ComboValuesDao().delete(menuItem.kidsCombo);

						menuItem.kidsCombo = null;
						new MenuItemDao().update(menuItem);
					}

					// --- LOAD BUILD COMMANDS
					JSONArray buildCommandsArray = menuItemObj
							.optJSONArray("buildCommands");
					// --- Delete existing build commands
					new BuildCommandDao().deleteByMenuItem(menuItem.Z_PK);

					// Commands are replaced, not merged. All of the item's commands were deleted
					// just above, so a missing or empty array leaves the item with none.
					if (buildCommandsArray != null
							&& buildCommandsArray.length() > 0) {
						BuildCommandEntity buildCommand;

						for (int e = 0; e < buildCommandsArray.length(); e++) {
							JSONObject bcDict = buildCommandsArray.optJSONObject(e);
							buildCommand = new BuildCommandEntity();
							buildCommand.menuItem = menuItem;
							buildCommand.command = bcDict.optString("command");
							buildCommand.attributeName = bcDict.optString("attributeName");
							buildCommand.attributeValue = bcDict.optString("attributeValue");
							buildCommand.property = bcDict.optString("property");
							buildCommand.value = bcDict.optString("value");
							String foodItemKey = bcDict.optString("foodItemKey");
							// The key is looked up in this collection. An unknown key leaves
							// buildCommand.foodItem null, and keys from the same payload resolve
							// because food items were saved earlier in this import.
							if (foodItemKey != null && !foodItemKey.equals("")) {
								buildCommand.foodItem = new FoodItemDao()
										.fetchFirstWithPredicate(
												"Zkey = ? AND Zsic = ?",
												new String[] {
														foodItemKey,
														String.valueOf(menuItem.sic.Z_PK) });
							}

							buildCommandDao = new BuildCommandDao();
							buildCommandDao.insert(buildCommand);

							// The command is inserted first and then updated with its array index,
							// so commands keep payload order; the third entry gets position 2.
							buildCommand.position = e;
							buildCommandDao.update(buildCommand);
						}
					}

					// --- LOAD NUTRITIONS
					JSONObject nutritionObj = menuItemObj.optJSONObject("nutrition");
					if (nutritionObj != null) {
						NutritionEntity nutrition = menuItem.nutrition;
						if (nutrition == null) {
							nutrition = new NutritionEntity();
							nutrition.menuItem = menuItem;
							menuItem.nutrition = nutrition;
						}
						loadNutrition(nutrition, nutritionObj);
						// Same rule as for food items: any value other than 0.0, including the NaN
						// of a missing key, replaces menuItem.calories.
						if (nutrition.calories != 0.0)
							menuItem.calories = (int) nutrition.calories;

						new NutritionEntityDao().save(nutrition);
					}

					// One update at the end persists all scalar fields, because the row already
					// exists from the insert above.
					new MenuItemDao().update(menuItem);
				}
			}

			// Menu variants run after build infos so that buildInfoKey resolves. Variants named
			// only in a menu's variants list are created later with just a key.
			if (menuVariants != null) {
				MenuVariantEntity menuVariant;
				for (int i = 0; i < menuVariants.length(); i++) {
					JSONObject menuVariantDict = menuVariants.optJSONObject(i);

					Logger.logVerbose("loadMenuVariantFromDict: %s",
							menuVariantDict);

					String menuVariantKey = menuVariantDict.optString("key");
					menuVariant = new MenuVariantDao().fetchFirstWithPredicate(
									"Zkey = ? AND Zsic = ?",
									new String[] { menuVariantKey,
											String.valueOf(sic.Z_PK) });

					if (menuVariant == null)
						menuVariant = new MenuVariantEntity();

					menuVariant.sic = sic;
					menuVariant.key = menuVariantDict.optString("key");
					menuVariant.displayName = menuVariantDict.optString("displayName");
					menuVariant.fullNameFormat = menuVariantDict.optString("fullNameFormat");
					menuVariant.foodCategory = menuVariantDict.optString("foodCategory");
					menuVariant.portionFactor = menuVariantDict.optDouble("portionFactor");
					// Only an explicit 0 is replaced by 1. A missing key gives NaN from optDouble,
					// which fails the == 0 test and is stored as NaN; the same holds for the two
					// factors below.
					if (menuVariant.portionFactor == 0)
						menuVariant.portionFactor = 1;
					menuVariant.veggiePortionFactor = menuVariantDict.optDouble("veggiePortionFactor");
					if (menuVariant.veggiePortionFactor == 0)
						menuVariant.veggiePortionFactor = 1;
					menuVariant.extraPortionFactor = menuVariantDict.optDouble("extraPortionFactor");
					if (menuVariant.extraPortionFactor == 0)
						menuVariant.extraPortionFactor = 1;
					menuVariant.menuItemPriceColumn = menuVariantDict.optString("menuItemPriceColumn");
					menuVariant.flags = menuVariantDict.optString("flags");
					menuVariant.position = menuVariantDict.optInt("position");
					menuVariant.buttonLabel = menuVariantDict.optString("buttonLabel");
					menuVariant.itemCount = menuVariantDict.optInt("itemCount");

					String buildInfoKey = menuVariantDict.optString("buildInfoKey");
					// An empty key clears the link. A key that finds no build info in this
					// collection also leaves the link null.
					if (buildInfoKey.equals("")) {
						menuVariant.buildInfo = null;
					} else {
						Logger.logVerbose("Finding buildInfo for key: %s", buildInfoKey);
						BuildInfoEntity buildInfoToUse = (BuildInfoEntity) new BuildInfoDao()
								.fetchFirstWithPredicate(
										"Zkey = ? AND Zsic = ?",
										new String[] { buildInfoKey,
												String.valueOf(sic.Z_PK) });

						Logger.logVerbose("found: %s", buildInfoToUse);
						menuVariant.buildInfo = buildInfoToUse;
					}

					new MenuVariantDao().save(menuVariant);
				}
			}

			// Item variants need their menu item and menu variant to be saved already. An entry
			// whose keys are blank or do not resolve is logged and skipped; the rest of the import
			// continues.
			if (menuItemVariants != null) {
				MenuItemVariantEntity menuItemVariant;
				MenuVariantEntity menuVariant;
				for (int i = 0; i < menuItemVariants.length(); i++) {

					JSONObject menuItemVariantDict = menuItemVariants.optJSONObject(i);
					String menuItemVariantKey = menuItemVariantDict.optString("key");
					String menuItemKey = menuItemVariantDict.optString("menuItemKey");
					String menuVariantKey = menuItemVariantDict.optString("menuVariantKey");

					if (isBlank(menuItemKey) || isBlank(menuVariantKey)) {
						Logger.logError("Invalid MenuItemVariant. menuItemKey or menuvariantKey is missing");
						continue;
					}

					MenuItemEntity menuItem = new MenuItemDao().fetchFirstWhere(
									"Zkey = ? AND Zsic = ?",
									new String[] { menuItemKey,
											String.valueOf(sic.Z_PK) });
					if (menuItem == null) {
						Logger.logError(String.format("Invalid MenuItemVariant. menuItem not found for key: %s", menuItemKey));
						continue;
					}

					menuVariant = new MenuVariantDao().fetchFirstWithPredicate(
									"Zkey = ? AND Zsic = ?",
									new String[] { menuVariantKey,
											String.valueOf(sic.Z_PK) });
					if (menuVariant == null) {
						Logger.logError(String.format("Invalid MenuItemVariant. menuVariant not found for key: %s",
								menuVariantKey));
						continue;
					}

					menuItemVariant = null;
					// For a collection that already existed, the item's variants are reloaded, and
					// the first one with this menu variant key is reused, so a re-import updates
					// the row instead of adding another.
					if (!isUpdateMode) {
						menuItem.variants = new MenuItemVariantDao().getMenuItemVariantsForMenuItem(menuItem);
						for (MenuItemVariantEntity existingVariant : menuItem.variants) {
							if (!existingVariant.menuVariant.key.equals(menuVariant.key))
								continue;
							menuItemVariant = existingVariant;
							break;
						}
					}

					if (menuItemVariant == null) {
						menuItemVariant = new MenuItemVariantEntity();
						menuItemVariant.menuItem = menuItem;
						menuItemVariant.menuVariant = menuVariant;
					}
					menuItemVariant.sic = sic;

					// A missing key is built as menuItemKey_menuVariantKey, the same form
					// updateMenuItemVariants uses, so both paths give matching keys.
					if (isBlank(menuItemVariantKey))
						menuItemVariantKey = buildVariantKey(menuItem, menuVariant);

					menuItemVariant.key = menuItemVariantKey;
					menuItemVariant.price = menuItemVariantDict.optDouble("price");
					menuItemVariant.disabled = menuItemVariantDict.optBoolean("disabled");
					menuItemVariant.devOnly = menuItemVariantDict.optBoolean("devOnly");
					// These dates are parsed into Date values, while most other entities in this
					// import keep startDate and endDate as raw strings.
					menuItemVariant.startDate = DateUtils.parseIso8601DateTime(menuItemVariantDict.optString("startDate"));
					menuItemVariant.endDate = DateUtils.parseIso8601DateTime(menuItemVariantDict.optString("endDate"));
					menuItemVariant.version = menuItemVariantDict.optString("version");
					menuItemVariant.flags = menuItemVariantDict.optString("flags");
					menuItemVariant.imageName = menuItemVariantDict.optString("imageName");
					menuItemVariant.position = menuItemVariantDict.optDouble("position");
					menuItemVariant.commands = menuItemVariantDict.optString("commands");

					new MenuItemVariantDao().update(menuItemVariant);
				}
			}

			if (combos != null) {
				ComboEntity combo;
				combo = null;
				for (int i = 0; i < combos.length(); i++) {
					JSONObject comboDict = combos.optJSONObject(i);

					String comboKey = comboDict.optString("key");
					// Combos are loaded before menus so that a menu's comboKey can find the combo
					// saved here.
					combo = new ComboDao().getByKeyAndSic(comboKey, sic.Z_PK);
					if (combo == null) {
						combo = new ComboEntity();
						combo.sic = sic;
						new ComboDao().insert(combo);
					}

					combo.sic = sic;
					combo.key = comboDict.optString("key");
					combo.title = comboDict.optString("title");
					combo.price = comboDict.optDouble("price");
					combo.columnPrefix = comboDict.optString("columnPrefix");
					combo.columnNames = comboDict.optString("columnNames");
					combo.flags = comboDict.optString("flags");
					combo.disabled = comboDict.optBoolean("disabled");
					combo.devOnly = comboDict.optBoolean("devOnly");
					combo.startDate = comboDict.optString("startDate");
					combo.endDate = comboDict.optString("endDate");
					combo.version = comboDict.optString("version");

					new ComboDao().update(combo);
				}
			}

			if (menus != null) {
				// The collection's menu items are fetched once, before the loop, and reused to
				// assign items to every menu by category.
				List<MenuItemEntity> sicMenuItems = (List<MenuItemEntity>) new MenuItemDao()
						.findMenuItemsByCollection(sic);
				for (int i = 0; i < menus.length(); i++) {
					MenuEntity menu;
					JSONObject menuDict = menus.optJSONObject(i);

					String menuKey = menuDict.optString("key");
					menu = new MenuEntityDao().fetchByKeyAndCollection(menuKey,
							sic);
					if (menu == null) {
						menu = new MenuEntity();
						menu.sic = sic;
						new MenuEntityDao().insert(menu);
					}

					menu.sic = sic;
					menu.key = menuDict.optString("key");
					menu.title = menuDict.optString("title");
					menu.desc = menuDict.optString("description");
					menu.imageName = menuDict.optString("imageName");
					menu.type = menuDict.optString("type");
					menu.buttonCategories = menuDict
							.optString("buttonCategories");
					menu.cartItemsPerRow = menuDict.optInt("cartItemsPerRow");
					menu.cartColumnWidth = menuDict.optInt("cartColumnWidth");
					menu.cartImageReduction = menuDict
							.optDouble("cartImageReduction");
					menu.disabled = menuDict.optBoolean("disabled");
					menu.devOnly = menuDict.optBoolean("devOnly");
					menu.startDate = menuDict.optString("startDate");
					menu.endDate = menuDict.optString("endDate");
					menu.version = menuDict.optString("version");
					menu.flags = menuDict.optString("flags");
					menu.updateCommands = menuDict.optString("updateCommands");

					// each line is "action,fieldName,value"; "join" links the listed
					// variant keys to this menu, otherwise the named field is set.
					// The first failing command stops processing of the rest.
					label0: if (!menu.updateCommands.equals("")) {
						String entityCommands = menu.updateCommands;
						if (entityCommands == null || entityCommands.equals(""))
							break label0;
						String[] commands = entityCommands.split("\n");
						for (String command : commands) {
							if (command.equals(""))
								continue;
							if (command.startsWith("//"))
								continue;

							String[] parts = command.split(",");
							if (parts.length < 3)
								continue;

							String action = parts[0];
							String fieldName = parts[1];
							String value = parts[2];
							try {
								if (action.equals("join")) {
									List<String> keys = new ArrayList<String>();

									// Join keys start at index 2, so fieldName plays no part in a
									// join. For example, "join,x,A,B" links variants A and B, and
									// a missing variant is created with only its key, collection
									// and this menu.
									for (int e = 2; e < parts.length; e++)
										keys.add(parts[e]);

									for (String mVKey : keys) {
										MenuVariantEntity menuVariant = new MenuVariantDao()
												.fetchFirstWithPredicate(
														"Zkey = ? AND Zsic = ?",
														new String[] {
																mVKey,
																String.valueOf(menu.sic.Z_PK) });

										if (menuVariant != null) {
											menuVariant.sic = menu.sic;
											menuVariant.menu = menu;
											new MenuVariantDao().update(
													menuVariant);
										} else {
											MenuVariantEntity mv = new MenuVariantEntity();
											mv.sic = menu.sic;
											mv.key = mVKey;
											mv.menu = menu;
											new MenuVariantDao().save(mv);
										}
									}
								} else {
									// Any other action sets the public field named fieldName to
									// the string parts[2]. A field that is not public, or not a
									// String, throws and stops the remaining commands. Only three
									// parts are used, so a value containing a comma is cut at the
									// comma.
									Field field = menu.getClass().getField(
											fieldName);
									field.set(menu, value);
									new MenuEntityDao().update(menu);
								}
							} catch (Exception ex) {
								Logger.logError("Error occured in processing entityCommands for entity");
								Logger.logError(String.format("Commands: %s",
										entityCommands));
								break;
							}
						}
					}

					// --- LOAD MENU VARIANTS
					JSONArray menuVariantsArray = menuDict.optJSONArray("variants");
					if (menuVariantsArray != null
							&& menuVariantsArray.length() > 0) {
						MenuVariantEntity menuVariant;
						for (int e = 0; e < menuVariantsArray.length(); e++) {
							// Each listed key is attached to this menu, with a bare variant
							// created when none exists, and is appended to the in-memory
							// menu.variants used below.
							String mvKey = menuVariantsArray.optString(e);
							menuVariant = new MenuVariantDao().fetchByKeyAndCollection(mvKey, menu.sic);
							if (menuVariant != null) {
								menuVariant.menu = menu;
								menuVariant.sic = menu.sic;
								new MenuVariantDao().update(menuVariant);
							} else {
								menuVariant = new MenuVariantEntity();
								menuVariant.key = mvKey;
								menuVariant.menu = menu;
								menuVariant.sic = menu.sic;
								new MenuVariantDao().insert(menuVariant);
							}
							menu.variants.add(menuVariant);
						}
					}

					menu.menuItemCategories = menuDict
							.optString("menuItemCategories");

					String miCategories = menu.menuItemCategories;
					if (miCategories == null)
						miCategories = menu.key;

					String[] categories = miCategories.split(",");

					// Links from the previous import are removed first, so an item whose category
					// changed drops out of this menu.
					for (MenuItemEntity mi : menu.items) {
						mi.removeMenusObject(menu);
					}

					for (MenuItemEntity mi : sicMenuItems) {
						String category = mi.category;
						boolean categoryFound = false;
						for (String c : categories)
							if (c.equals(category)) {
								categoryFound = true;
								break;
							}
						// An item joins the menu when its category equals one of the
						// comma-separated categories exactly and its position is not negative. For
						// example, "subs,wraps" takes an item of category "wraps" at position 3
						// but not one at position -1. Nothing is trimmed, so a space after a comma
						// prevents a match. Matching items also get their variant rows refreshed.
						if (categoryFound && mi.position >= 0.0D) {
							mi.addMenusObject(menu);
							if (menu.variants.size() > 0)
								updateMenuItemVariants(mi, menu.variants);
						}
					}

					// A blank comboKey, or one that is not found, leaves menu.combo null; a found
					// combo is linked back to this menu.
					String comboKey = menuDict.optString("comboKey").trim();
					ComboEntity combo = null;
					if (!comboKey.equals(""))
						combo = new ComboDao().getByKeyAndSic(comboKey,
								menu.sic.Z_PK);

					if (combo != null) {
						combo.menu = menu;
						new ComboDao().update(combo);
					}

					menu.combo = combo;

					new MenuEntityDao().update(menu);
				}
			}

			MainMenuEntity mainMenu;
			if (mainMenus != null) {
				for (int i = 0; i < mainMenus.length(); i++) {
					JSONObject mainMenuDict = mainMenus.optJSONObject(i);

					// Main menus come last because menuKey resolves against the menus saved above;
					// an unknown key leaves mainMenu.menu null.
					String mainMenuKey = mainMenuDict.optString("key");
					mainMenu = (MainMenuEntity) new MainMenuDao()
							.fetchFirstWithPredicate(
									"Zkey = ? AND Zsic = ?",
									new String[] { mainMenuKey,
											String.valueOf(sic.Z_PK) });

					if (mainMenu == null)
						mainMenu = new MainMenuEntity();

					mainMenu.sic = sic;
					MainMenuDao mainMenuDao = new MainMenuDao();
					mainMenu.desc = mainMenuDict.optString("description");
					mainMenu.imageName = mainMenuDict.optString("imageName");
					mainMenu.key = mainMenuDict.optString("key");
					mainMenu.position = mainMenuDict.optInt("position");
					mainMenu.scrollToCategory = mainMenuDict
							.optString("scrollToCategory");
					mainMenu.title = mainMenuDict.optString("title");
					mainMenu.disabled = mainMenuDict.optBoolean("disabled");
					mainMenu.startDate = mainMenuDict.optString("startDate");
					mainMenu.endDate = mainMenuDict.optString("endDate");
					mainMenu.version = mainMenuDict.optString("version");
					mainMenu.devOnly = mainMenuDict.optBoolean("devOnly");
					mainMenu.flags = mainMenuDict.optString("flags");
					mainMenu.menu = new MenuEntityDao()
							.fetchByKeyAndCollection(
									mainMenuDict.optString("menuKey"),
									mainMenu.sic);

					mainMenuDao.save(mainMenu);
				}
			}

			// Specials are built as new entities from their dictionaries; they are not looked up
			// by key before being saved.
			importSpecials(specials, sic);

			ResourceDao resourceDao;
			if (resources != null) {
				ResourceEntity resource;

				resourceDao = ResourceDao.getInstance();
				// The resource list is read from the database only when the in-memory list is null
				// or empty, so findOrCreateEntity can match existing resources by key.
				if (sic.resources == null || sic.resources.size() == 0)
					sic.resources = resourceDao.findByCollection(sic);

				for (int i = 0; i < resources.length(); i++) {
					JSONObject resourceDict = resources.optJSONObject(i);
					String resourceKey = resourceDict.optString("key");

					// In update mode, meaning the collection was just created, no search is done
					// and every entry becomes a new entity.
					resource = (ResourceEntity) findOrCreateEntity(
							ResourceEntity.class, sic.resources, resourceKey,
							isUpdateMode);

					resource.sic = sic;

					if (!sic.resources.contains(resource))
						sic.resources.add(resource);

					resource.key = resourceDict.optString("key");
					resource.code = resourceDict.optString("code");
					resource.value = resourceDict.optString("value");

					resourceDao.save(resource);
				}
			}

			// updatedOn records the local import time, which is separate from the server's
			// modificationTime.
			sic.updatedOn = new Date();

			new StoreItemCollectionDao().update(sic);

			db.setTransactionSuccessful();

			// The item exception cache is cleared and the entity cache refreshed only on this
			// success path, so a failed import leaves both caches as they were.
			ItemExceptionCache.getInstance().clear();
			EntityCache.refresh(sic);
		} finally {
			// The database is fetched again and the transaction ended only if one is open, so an
			// exception thrown before beginTransaction does not lead to an endTransaction call
			// without a transaction.
			SQLiteDatabase localDb = SubwayApplication.getDataManager().getDatabase();
			if (localDb.inTransaction()) {
				localDb.endTransaction();
			}
		}
		return sic;
	}

	/**
	 * Reads the asset resource/<sicKey>.txt and imports it into the store; for example, key
	 * "SIC-A" gives resource/SIC-A.txt. It returns true or throws. A file that cannot be read
	 * becomes an empty string, which the JSONObject constructor rejects with a JSONException.
	 */
	public final boolean loadStoreItemCollectionFromResource(String sicKey,
			StoreEntity store) throws JSONException {
		Utilities.getInstance();
		Utilities.leaveBreadcrumb("EntityService",
						"loadStoreItemCollectionFromResources",
						"sicKey=%s, store.name=%s", sicKey, store.name);

		String fileName = "resource/" + sicKey + ".txt";
		String json = readFile(fileName);
		JSONObject jsonDict = new JSONObject(json);

		attachStoreItemCollection(jsonDict, store);
		return true;
	}

	/**
	 * Builds each special from its dictionary fields and saves it through a fresh DAO. The
	 * expiration date is parsed as a short date, while startDate and endDate stay strings.
	 */
	private static void importSpecials(JSONArray specials,
			StoreItemCollectionEntity sic) {
		if (specials != null) {
			for (int e = 0; e < specials.length(); e++) {
				JSONObject specialDict = specials.optJSONObject(e);
				SpecialEntityDao specialDao = new SpecialEntityDao();

				Date dt = new Date();
				String details = specialDict.optString("details");
				Date expirationDate = null;

				expirationDate = DateUtils
						.parseShortDate(specialDict.optString("expirationDate"));

				String key = specialDict.optString("key");
				String largeImageName = specialDict.optString("largeImageName");
				int position = specialDict.optInt("position");
				String shortDesc = specialDict.optString("shortDesc");
				String smallImageName = specialDict.optString("smallImageName");
				String title = specialDict.optString("title");
				String flags = specialDict.optString("flags");
				String xlImageName = specialDict.optString("xlImageName");
				boolean disabled = specialDict.optBoolean("disabled");
				String startDate = specialDict.optString("startDate");
				String endDate = specialDict.optString("endDate");
				String version = specialDict.optString("version");
				boolean devOnly = specialDict.optBoolean("devOnly");
				String promoCode = specialDict.optString("promoCode");
				String redeemState = specialDict.optString("redeemState");

				SpecialEntity special = new SpecialEntity(0, details,
						expirationDate, key, largeImageName, position,
						shortDesc, smallImageName, title, sic, flags,
						xlImageName, disabled, startDate, endDate, version,
						devOnly, promoCode, redeemState);

				specialDao.save(special);
			}
		}
	}

	/**
	 * Public entry to the same special import, for callers outside a full collection load.
	 */
	public static void loadSpecials(JSONArray specials,
			StoreItemCollectionEntity sic) {
		importSpecials(specials, sic);
	}

	/**
	 * Deletes every order whose key is not CURRENT, which keeps only the in-progress order; the
	 * clause expands to Zkey <> 'CURRENT'.
	 */
	public static void deleteOldOrders() {
		OrderEntityDao orderDao = new OrderEntityDao();
		String whereClause = String.format("Zkey <> '%s'",
				"CURRENT");
		orderDao.deleteOrders(whereClause);
	}

	/**
	 * Returns the single order keyed CURRENT. When it is absent, a new one is created and inserted
	 * with status NEW, the current time and this store. An existing order is returned as is, even
	 * if its store differs.
	 */
	public static OrderEntity getOrCreateCurrentOrder(StoreEntity store) {
		OrderEntity order = getCurrentOrder();
		if (order != null)
			return order;

		OrderEntityDao orderDao = new OrderEntityDao();
		order = new OrderEntity();
		order.key = "CURRENT";
		order.status = "NEW";
		order.startTime = new Date();
		order.store = store;

		orderDao.insert(order);

		return order;
	}

	/**
	 * getOrCreateCurrentOrder treats a null result from this lookup as meaning there is no current
	 * order.
	 */
	public static OrderEntity getCurrentOrder() {
		return new OrderEntityDao().getOrderByKey("CURRENT");
	}

	/**
	 * Builds an unsaved order item with a fresh UUID key and the current time; the caller must
	 * persist it.
	 */
	public static OrderItemEntity createOrderItem(StoreEntity store) {
		OrderItemEntity orderItem = new OrderItemEntity();
		orderItem.store = store;
		Utilities.getInstance();
		orderItem.key = Utilities.generateUuid();
		orderItem.timeModified = new Date();

		return orderItem;
	}

	/**
	 * Builds an unsaved line that links a menu item to a quantity.
	 */
	public static OrderMenuItemEntity createOrderMenuItem(
			MenuItemEntity menuItem, int quantity) {
		OrderMenuItemEntity orderMenuItem = new OrderMenuItemEntity();
		orderMenuItem.menuItem = menuItem;
		orderMenuItem.quantity = quantity;

		return orderMenuItem;
	}

	public static OrderFoodItemEntity createOrderFoodItem(
			OrderMenuItemEntity orderMenuItem, FoodItemEntity foodItem,
			int quantity, String quantityStyle, String priceStyle, String flags) {
		// A quantityStyle with a slash suffix is not stored as given. It is logged, shown as an
		// alert in debuggable builds, and reduced by OrderHelper.splitPortionSuffix before use.
		if ((quantityStyle != null) && (quantityStyle.contains("/"))) {
			if (SubwayApplication.debuggable) {
				Activity ca = SubwayApplication.getCurrentActivity();
				Utilities.getInstance()
						.showAlertMessage(
								ca,
								"Warning",
								String.format("Attempted adding quanityStyle with suffix (%s) to order!",
										quantityStyle));
			}
			String msg = String.format("Attempted adding quantityStyle with suffix (%s) to order for foodItem: %s",
					quantityStyle, foodItem.key);
			Logger.logWarn(msg);
			quantityStyle = OrderHelper.splitPortionSuffix(quantityStyle, null);
		}

		OrderFoodItemEntity orderFoodItem = new OrderFoodItemEntity();
		orderFoodItem.foodItem = foodItem;
		orderFoodItem.quantity = quantity;
		orderFoodItem.quantityStyle = quantityStyle;
		orderFoodItem.priceStyle = priceStyle;
		orderFoodItem.orderMenuItem = orderMenuItem;
		orderFoodItem.flags = flags;

		return orderFoodItem;
	}

	/**
	 * Creates an unsaved combo and attaches it to the line when one is given; with null it stays
	 * unattached.
	 */
	public static OrderComboEntity createOrderCombo(
			OrderMenuItemEntity orderMenuItem) {
		OrderComboEntity orderCombo = new OrderComboEntity();
		if (orderMenuItem != null)
			orderMenuItem.orderCombo = orderCombo;

		return orderCombo;
	}

	/**
	 * Replaces the store's item exceptions. Existing rows are deleted, and new ones are written
	 * only when at least one of the disabled, enabled or price arrays has entries.
	 */
	private static void loadItemExceptions(StoreEntity store,
	                                      JSONObject itemExceptionsDict) {
		if (store.exceptions == null) {
			store.exceptions = new StoreExceptionsDao().findByStore(store);
			if (store.exceptions != null)
				throw new AssertionError("EntityService.loadExceptionsForStore");
		}

		JSONArray disabledItemKeysArr = itemExceptionsDict
				.optJSONArray("disabled");
		JSONArray enabledItemKeysArr = itemExceptionsDict
				.optJSONArray("enabled");
		JSONArray itemPriceExceptionsArr = itemExceptionsDict
				.optJSONArray("price");

		// Existing exceptions are deleted before the empty check, so a dictionary with all three
		// arrays empty leaves the store with no exceptions.
		if (store.exceptions != null) {
			new StoreExceptionsDao().deleteByStore(store);
			store.exceptions = null;
		}

		if (((disabledItemKeysArr == null) || (disabledItemKeysArr.length() == 0))
				&& ((enabledItemKeysArr == null) || (enabledItemKeysArr.length() == 0))
				&& ((itemPriceExceptionsArr == null) || (itemPriceExceptionsArr.length() == 0)))
			return;

		StoreExceptionsEntity storeExceptions = new StoreExceptionsEntity();
		storeExceptions.store = store;

		// Key arrays are stored as comma-joined strings, and a missing array becomes an empty
		// string.
		String disabledItemKeys = disabledItemKeysArr != null ? JsonHelper
				.joinStrings(disabledItemKeysArr, ",") : "";

		String enabledItemKeys = enabledItemKeysArr != null ? JsonHelper
				.joinStrings(enabledItemKeysArr, ",") : "";

		storeExceptions.disabledItemKeys = disabledItemKeys;
		storeExceptions.enabledItemKeys = enabledItemKeys;
		store.exceptions = storeExceptions;
		new StoreExceptionsDao().insert(storeExceptions);

		// Each price exception is linked to the new exceptions row, added to its in-memory list
		// and inserted. Missing price fields become NaN through optDouble.
		if (itemPriceExceptionsArr != null) {
			int itemPriceExceptionsArrCount = itemPriceExceptionsArr.length();

			for (int e = 0; e < itemPriceExceptionsArrCount; e++) {
				JSONObject priceException = itemPriceExceptionsArr
						.optJSONObject(e);
				ItemPriceExceptionEntity itemPriceException = new ItemPriceExceptionEntity();
				itemPriceException.storeExceptions = storeExceptions;
				itemPriceException.itemKey = priceException.optString("key");
				itemPriceException.price = priceException.optDouble("price");
				itemPriceException.price3 = priceException.optDouble("price3");
				itemPriceException.price4 = priceException.optDouble("price4");
				itemPriceException.price6 = priceException.optDouble("price6");
				itemPriceException.price12 = priceException
						.optDouble("price12");
				itemPriceException.priceSalad = priceException
						.optDouble("priceSalad");
				itemPriceException.comboPrice = priceException
						.optDouble("comboPrice");
				itemPriceException.kidsComboPrice = priceException
						.optDouble("kidsComboPrice");
				itemPriceException.portion = priceException.optString("portion");
				itemPriceException.deluxePrice = priceException
						.optDouble("deluxePrice");
				storeExceptions.itemPriceExceptions.add(itemPriceException);
				new ItemPriceExceptionDao().insert(itemPriceException);
			}
		}
	}

	/**
	 * Moves legacy item-available exception rows into each store's disabledItemKeys string, then
	 * deletes all of them. It always finishes by migrating the resource table and committing the
	 * pending collection mode, even when no legacy rows exist.
	 */
	public static void refreshStoreExceptions() {
		List<ItemAvailableExceptionEntity> iaes = new ItemAvailableExceptionDao()
				.fetchAll();
		if (iaes.size() != 0) {
			StoreEntityDao storeDao = new StoreEntityDao();
			StoreExceptionsDao storeExDao = new StoreExceptionsDao();
			List<StoreEntity> stores = (List<StoreEntity>) storeDao.findAll();

			// Only stores with an exceptions row whose disabledItemKeys is still empty and whose
			// itemAvailableExceptions list has entries are converted, so keys already present are
			// not overwritten. For example, rows with itemKey A and B give "A,B".
			for (StoreEntity store : stores)
				if ((store.exceptions != null)
						&& (store.exceptions.disabledItemKeys.equals(""))
						&& (store.exceptions.itemAvailableExceptions.size() > 0)) {
					List<ItemAvailableExceptionEntity> exceptions = store.exceptions.itemAvailableExceptions;
					Object[] keys = new String[exceptions.size()];
					for (int i = 0; i < exceptions.size(); i++)
						keys[i] = ReflectionHelper.objectValueForKey(exceptions.get(i), "itemKey");
					store.exceptions.disabledItemKeys = TextUtils.join(",", keys);

					storeExDao.update(store.exceptions);
				}
			new ItemAvailableExceptionDao().deleteAll();
		}

		ResourceDao resDao = ResourceDao.getInstance();
		resDao.migrateTable();

		SettingsStore.getInstance().commitPendingSicMode();
	}

	/**
	 * Copies a store dictionary into the entity and saves it, rebuilding drop-off locations and
	 * item exceptions from the payload and choosing the collection key. Missing numbers become 0
	 * through optInt and NaN through optDouble. When changeOrActivate is true, the store also
	 * becomes the session's current store.
	 */
	public static void populateStore(StoreEntity store, JSONObject storeDict, boolean changeOrActivate) {
		store.name = storeDict.optString("name");
		store.streetAddress = storeDict.optString("address");
		store.city = storeDict.optString("city");
		store.state = storeDict.optString("state");
		store.zipCode = storeDict.optString("zipCode");
		store.phoneNumber = storeDict.optString("phoneNumber");
		store.menuCode = storeDict.optString("menuCode");
		store.latitude = storeDict.optDouble("latitude");
		store.longitude = storeDict.optDouble("longitude");

		store.dataModifiedTime = DateUtils.parseIso8601DateTime(storeDict.optString("dataModifiedTime"));
		store.timeZoneName = storeDict.optString("timeZoneName");
		store.openSun = storeDict.optInt("openSun");
		store.closeSun = storeDict.optInt("closeSun");
		store.openMon = storeDict.optInt("openMon");
		store.closeMon = storeDict.optInt("closeMon");
		store.openTue = storeDict.optInt("openTue");
		store.closeTue = storeDict.optInt("closeTue");
		store.openWed = storeDict.optInt("openWed");
		store.closeWed = storeDict.optInt("closeWed");
		store.openThu = storeDict.optInt("openThu");
		store.closeThu = storeDict.optInt("closeThu");
		store.openFri = storeDict.optInt("openFri");
		store.closeFri = storeDict.optInt("closeFri");
		store.openSat = storeDict.optInt("openSat");
		store.closeSat = storeDict.optInt("closeSat");
		store.open24Hours = false;

		ApptWindow.isOpen24Hours(store);

		store.isBreakfastAllDay = storeDict.optBoolean("isBreakfastAllDay");
		store.isDriveThru = storeDict.optBoolean("isDriveThru");
		store.orderStartSun = storeDict.optInt("orderStartSun");
		store.orderEndSun = storeDict.optInt("orderEndSun");
		store.orderStartMon = storeDict.optInt("orderStartMon");
		store.orderEndMon = storeDict.optInt("orderEndMon");
		store.orderStartTue = storeDict.optInt("orderStartTue");
		store.orderEndTue = storeDict.optInt("orderEndTue");
		store.orderStartWed = storeDict.optInt("orderStartWed");
		store.orderEndWed = storeDict.optInt("orderEndWed");
		store.orderStartThu = storeDict.optInt("orderStartThu");
		store.orderEndThu = storeDict.optInt("orderEndThu");
		store.orderStartFri = storeDict.optInt("orderStartFri");
		store.orderEndFri = storeDict.optInt("orderEndFri");
		store.orderStartSat = storeDict.optInt("orderStartSat");
		store.orderEndSat = storeDict.optInt("orderEndSat");
		store.deliveryStartSun = storeDict.optInt("deliveryStartSun");
		store.deliveryEndSun = storeDict.optInt("deliveryEndSun");
		store.deliveryStartMon = storeDict.optInt("deliveryStartMon");
		store.deliveryEndMon = storeDict.optInt("deliveryEndMon");
		store.deliveryStartTue = storeDict.optInt("deliveryStartTue");
		store.deliveryEndTue = storeDict.optInt("deliveryEndTue");
		store.deliveryStartWed = storeDict.optInt("deliveryStartWed");
		store.deliveryEndWed = storeDict.optInt("deliveryEndWed");
		store.deliveryStartThu = storeDict.optInt("deliveryStartThu");
		store.deliveryEndThu = storeDict.optInt("deliveryEndThu");
		store.deliveryStartFri = storeDict.optInt("deliveryStartFri");
		store.deliveryEndFri = storeDict.optInt("deliveryEndFri");
		store.deliveryStartSat = storeDict.optInt("deliveryStartSat");
		store.deliveryEndSat = storeDict.optInt("deliveryEndSat");

		store.onlineOrders = storeDict.optBoolean("onlineOrders");
		store.cashOrders = storeDict.optBoolean("cashOrders");
		store.maxCashOrder = storeDict.optDouble("maxCashOrder");
		store.canDeliver = storeDict.optBoolean("canDeliver");
		store.cashPickupDistance = storeDict.optDouble("cashPickupDistance");
		store.creditPickupDistance = storeDict.optDouble("creditPickupDistance");
		store.deliveryDistance = storeDict.optDouble("deliveryDistance");
		store.deliveryCharge = storeDict.optDouble("deliveryCharge");
		store.deliveryMinimum = storeDict.optDouble("deliveryMinimum");
		store.deliveryMaxCashOrder = storeDict.optDouble("deliveryMaxCashOrder");
		store.creditMinAmount = storeDict.optDouble("creditMinAmount");

		// Tip flags are packed as bits: delivery 1, drop-off 2 and pickup 4. With delivery and
		// pickup enabled, the value is 1 | 4 = 5.
		store.tipsEnabled = (storeDict.optBoolean("tipsDeliveryEnabled") ? 1 : 0)
				| (storeDict.optBoolean("tipsDropoffEnabled") ? 2 : 0)
				| (storeDict.optBoolean("tipsPickupEnabled") ? 4 : 0);

		store.creditOrders = storeDict.optBoolean("creditOrders");
		store.creditCardsAccepted = storeDict.optString("creditCardsAccepted");
		store.allowCCOrderForGuest = storeDict.optBoolean("allowCCOrderForGuest");
		store.accountReceivableAccepted = storeDict.optBoolean("accountReceivableAccepted");
		store.payrollDeductionAccepted = storeDict.optBoolean("payrollDeductionAccepted");

		store.generalePrepTime = storeDict.optInt("generalPrepTime");
		store.quantityPrepThreshold = storeDict.optInt("quantityPrepThreshold");
		store.quantityPrepTime = storeDict.optInt("quantityPrepTime");

		store.deliveryAvailable = storeDict.optBoolean("deliveryAvailable");
		store.deliveryTime = storeDict.optInt("deliveryTime");
		store.timeInterval = storeDict.optInt("timeInterval");
		store.saleTaxMethod = 3;
		store.saleTaxRate = storeDict.optDouble("salesTaxRate");
		store.disabled = storeDict.optBoolean("disabled");
		store.devOnly = storeDict.optBoolean("devOnly");
		store.startDate = storeDict.optString("startDate");
		store.endDate = storeDict.optString("endDate");
		store.version = storeDict.optString("version");
		store.flags = storeDict.optString("flags");
		store.selectionAlert = storeDict.optString("selectionAlert");

		store.canDropOff = storeDict.optBoolean("canDropOff");
		store.dropOffCashOrders = storeDict.optBoolean("dropOffCashOrders");
		store.dropOffApplyDeliveryCharge = storeDict
				.optBoolean("dropOffApplyDeliveryCharge");
		store.imageName = storeDict.optString("imageName");

		JSONArray dropOffLocationsObj = storeDict.optJSONArray("dropOffLocations");
		// Drop-off locations are replaced on each load. Their rows are deleted and the in-memory
		// list is cleared before the payload's locations are inserted.
		new StoreDropOffLocationDao().deleteByStore(store);
		store.dropOffLocations.clear();
		JSONObject locationObj;
		StoreDropOffLocationEntity location;
		JSONObject scheduleObj;
		StoreDropOffScheduleEntity schedule;
		if ((dropOffLocationsObj != null)
				&& (dropOffLocationsObj.length() != 0))
			for (int i = 0; i < dropOffLocationsObj.length(); i++) {
				locationObj = dropOffLocationsObj.optJSONObject(i);

				location = new StoreDropOffLocationEntity();
				location.store = store;

				location.key = locationObj.optString("key");
				location.name = locationObj.optString("name");
				location.desc = locationObj.optString("desc");
				location.latitude = locationObj.optDouble("latitude");
				location.longitude = locationObj.optDouble("longitude");
				location.disabled = locationObj.optBoolean("disabled");
				// Without a position key the array index is used, so the third location gets
				// position 2.
				location.position = locationObj.has("position") ? locationObj
						.optInt("position") : i;

				location.address1 = locationObj.optString("address1");
				location.address2 = locationObj.optString("address2");
				location.city = locationObj.optString("city");
				location.state = locationObj.optString("state");
				location.zipCode = locationObj.optString("zipCode");
				location.message = locationObj.optString("message");
				location.groupName = locationObj.optString("groupName");
				location.imageName = locationObj.optString("imageName");

				JSONArray scheduleObjs = locationObj.optJSONArray("schedules");
				// Schedules are added to the location's list before the location is inserted, and
				// no separate DAO call is made for them.
				for (int j = 0; scheduleObjs != null && j < scheduleObjs.length(); j++) {
					scheduleObj = scheduleObjs.optJSONObject(j);

					schedule = new StoreDropOffScheduleEntity();
					schedule.location = location;
					schedule.daysOfTheWeek = scheduleObj
							.optString("daysOfTheWeek");
					schedule.times = scheduleObj.optString("times");

					location.schedules.add(schedule);
				}

				new StoreDropOffLocationDao().insert(location);
				store.dropOffLocations.add(location);
			}
		// only these minute steps are accepted, anything else falls back to 15
		if (store.timeInterval != 0) {
			switch (store.timeInterval) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
			case 12:
			case 15:
			case 20:
			case 30:
			case 60:
				break;
			default:
				store.timeInterval = 15;
			}
		} else {
			store.timeInterval = 15;
		}
		JSONArray sicPathObj = storeDict.optJSONArray("sicPath");

		// In simulated multi-level mode with no server sicPath, a path is built from the zip code
		// ranges, and zips outside both ranges give an empty array. The zip must parse as an
		// integer, so a value such as 12345-6789 throws NumberFormatException.
		if ((SettingsStore.getInstance().isSimulateMlSic())
				&& (sicPathObj == null)
				&& (store.zipCode != null)
				&& (!store.zipCode.equals(""))) {
			sicPathObj = new JSONArray();
			int zipCodeNum = Integer.parseInt(store.zipCode.trim());
			if ((zipCodeNum >= 90000) && (zipCodeNum < 93600)) {
				sicPathObj.put("SIC-N1");
				sicPathObj.put("SIC-M002");
			} else if ((zipCodeNum >= 93600) && (zipCodeNum < 97000)) {
				sicPathObj.put("SIC-N1");
				sicPathObj.put("SIC-M006");
			}
		}

		String sicPath;
		if (sicPathObj == null) {
			sicPath = null;
		} else {
			MultiLevelSICManager.getInstance();
			sicPath = JsonHelper.joinStrings(sicPathObj, ",");
		}

		store.sicPath = sicPath;

		// Only the first collection key is kept; a missing or empty array gives null.
		JSONArray sicKeysObj = storeDict.optJSONArray("storeItemCollectionKeys");
		String sicKey = sicKeysObj != null && sicKeysObj.length() > 0 ? sicKeysObj
				.optString(0) : null;

		store.sicKey = sicKey;

		// In multi-level mode the collection is looked up by the joined path string, and otherwise
		// by the first storeItemCollectionKeys entry. No match leaves storeItemCollectionEntity
		// null.
		String sicKeyToUse = SettingsStore.getInstance().isMlSicMode() ? store.sicPath
				: store.sicKey;

		store.storeItemCollectionEntity = ((StoreItemCollectionEntity) findByKey(
				StoreItemCollectionEntity.class, sicKeyToUse));

		JSONObject itemExceptionsDict = storeDict.optJSONObject("itemExceptions");
		// An absent itemExceptions object deletes any stored exceptions, so each payload states
		// the full current set.
		if (itemExceptionsDict != null) {
			loadItemExceptions(store, itemExceptionsDict);
		} else if (store.exceptions != null) {
			new StoreExceptionsDao().deleteByStore(store);
			store.exceptions = null;
		}
		// This store's cached exceptions are dropped on every load, so later reads see the new
		// rows.
		ItemExceptionCache.getInstance().removeStore(store);

		// updatedOn advances only when exceptions were sent or multi-level mode is on.
		if ((itemExceptionsDict != null)
				|| (SettingsStore.getInstance().isMlSicMode()))
			store.updatedOn = new Date();
		if (changeOrActivate) {
			SessionManager.setCurrentStore(store);
		}
		// latestData is cleared and the check time set to now, in milliseconds; the save below
		// persists both.
		store.latestData = null;
		store.latestDataCheckedOn = new Date().getTime();

		new StoreEntityDao().save(store);
		if (store.exceptions != null)
			new StoreExceptionsDao().update(store.exceptions);
	}

	/**
	 * Finds the DAO for the entity class through ReflectionHelper and returns the first row that
	 * matches the predicate, or null when no DAO is found.
	 */
	private static Object queryEntity(Class<?> entityClass, String predicate,
			String[] predicateValues) {
		BaseDao dao = (BaseDao) ReflectionHelper
				.daoForEntityClass(entityClass);

		return dao != null ? dao.fetchFirstWithPredicate(predicate,
				predicateValues) : null;
	}

	public static Object findByKey(Class<?> entityClass, String key) {
		return queryEntity(entityClass, "Zkey = ?", new String[] { key });
	}

	/**
	 * Finds the store by key or inserts a new one, then fills it from the dictionary; activate is
	 * passed on as changeOrActivate.
	 */
	public static StoreEntity loadStore(JSONObject dict, boolean activate) {

		Logger.logVerbose(String.format("loadStorefromDict: %s", dict));

		String storeKey = dict.optString("key");
		StoreEntity store = new StoreEntityDao().findByKey(storeKey);
		if (store == null) {
			store = new StoreEntity();
			store.key = storeKey;
			new StoreEntityDao().insert(store);
		}
		populateStore(store, dict, activate);

		return store;
	}

	/**
	 * Returns a two-element array: index 0 is a Boolean, and index 1 is the existing store or
	 * null. The data counts as modified when the store is unknown, either timestamp is missing, or
	 * the server time is strictly later, so equal times give false.
	 */
	public static Object[] checkStoreModified(JSONObject dict) {
		String storeKey = dict.optString("key");
		StoreEntity store = new StoreEntityDao().findByKey(storeKey);

		boolean isModified = true;
		if (store != null) {
			Date propSrv = DateUtils.parseIso8601DateTime(dict
					.optString("dataModifiedTime"));
			if ((propSrv == null) || (store.dataModifiedTime == null)
					|| (propSrv.after(store.dataModifiedTime)))
				isModified = true;
			else {
				isModified = false;
			}
		}
		return new Object[] { Boolean.valueOf(isModified), store };
	}

	/**
	 * Returns the single customer settings row keyed Settings0, creating it with defaults on first
	 * use. A blank shippingMethod is derived from the delivery flag and saved, and legacy
	 * preferences are migrated on every call.
	 */
	public static SettingsEntity getSettings() {
		SettingsDao settingsDao = new SettingsDao();
		SettingsEntity settings = settingsDao.findByKey("Settings0");
		if (settings == null) {
			Logger.logVerbose("Current customer's settings not found. creating default...");
			settings = new SettingsEntity();
			settings.key = "Settings0";
			settings.store = null;
			settingsDao.insert(settings);
			resetSettings(settings);
		}

		if ((settings.shippingMethod == null)
				|| (settings.shippingMethod.equals(""))) {
			settings.shippingMethod = settings.delivery ? "Delivery"
					: "PickUp";

			settingsDao.update(settings);
		}
		LegacySettings.migrateLegacyPreferences(settings);

		return settings;
	}

	/**
	 * Clears the customer, delivery and card fields, restores the default preferences and saves; a
	 * null argument does nothing.
	 */
	public static void resetSettings(
			SettingsEntity settings) {

		if (settings == null) {
			return;
		}

		settings.customerFirstName = "";
		settings.customerLastName = "";
		settings.customerEmail = "";
		settings.customerPhone = "";

		settings.shippingMethod = "PickUp";
		settings.delivery = false;
		settings.deliverySreet = "";
		settings.deliveryApt = "";
		settings.deliveryCity = "";
		settings.deliveryState = "";
		settings.deliveryZip = "";
		settings.deliveryInstructions = "";

		settings.dropOffLocationKey = "";
		settings.dropOffTime = -1;

		settings.paymentRememberCard = false;
		settings.paymentExpMonth = 0;
		settings.paymentExpYear = 0;

		settings.flags = "$v1";
		settings.autoScroll = true;
		settings.autoHelp = true;
		settings.bump = true;
		settings.sounds = true;
		settings.storeSourceForNewOrder = 1;

		new SettingsDao().update(settings);
	}

	/**
	 * Copies the customer, delivery, drop-off and payment fields plus the store. It then inserts
	 * the target when it has no primary key yet and updates it otherwise. The key, flags and
	 * preference toggles are not copied, so the target keeps its own key.
	 */
	private static void copySettings(
			SettingsEntity source,
			SettingsEntity target) {

		target.store = source.store;

		target.customerFirstName = source.customerFirstName;
		target.customerLastName = source.customerLastName;
		target.customerEmail = source.customerEmail;
		target.customerPhone = source.customerPhone;
		target.customerEmailSubscribe = source.customerEmailSubscribe;
		target.customerTextMessageAllowed = source.customerTextMessageAllowed;

		target.shippingMethod = source.shippingMethod;
		target.delivery = source.delivery;
		target.deliverySreet = source.deliverySreet;
		target.deliveryApt = source.deliveryApt;
		target.deliveryCity = source.deliveryCity;
		target.deliveryState = source.deliveryState;
		target.deliveryZip = source.deliveryZip;
		target.deliveryInstructions = source.deliveryInstructions;

		target.dropOffLocationKey = source.dropOffLocationKey;
		target.dropOffTime = source.dropOffTime;

		target.paymentMethod = source.paymentMethod;
		target.paymentRememberCard = source.paymentRememberCard;
		target.paymentCardType = source.paymentCardType;
		target.paymentExpMonth = source.paymentExpMonth;
		target.paymentExpYear = source.paymentExpYear;
		target.paymentCardStoreKeys = source.paymentCardStoreKeys;
		target.isPaymentCardEncrypted = source.isPaymentCardEncrypted;

		if (target.Z_PK == 0)
			new SettingsDao().insert(target);
		else {
			new SettingsDao().update(target);
		}
	}

	/**
	 * Copies the settings, then runs AccountService.copyOrderToCustomer.
	 */
	public static void updateSettings(
			SettingsEntity source,
			SettingsEntity target) {
		copySettings(source, target);
		AccountService.copyOrderToCustomer();
	}

	/**
	 * Returns null when there are no past orders. Otherwise it loads the full order for the first
	 * row of the lightweight list, so which order comes back depends on that list's ordering.
	 */
	public static OrderEntity getLatestOrder() {
		OrderEntityDao dao = new OrderEntityDao();
		List<OrderEntity> orders = dao.getThinPastOrders();

		if (orders.size() == 0) {
			return null;
		}

		return dao.getFullOrder(orders.get(0).Z_PK);
	}

	/**
	 * Gives each order its own settings, created once from the constant settings and keyed by the
	 * order key; later calls return the same object. The order's store then replaces the copied
	 * store on the returned object.
	 */
	public static SettingsEntity getOrderSettings(
			OrderEntity order,
			SettingsEntity constantSettings) {
		if (order.settings != null)
			return order.settings;

		SettingsEntity orderSettings = new SettingsEntity();
		orderSettings.key = order.key;
		order.settings = orderSettings;

		copySettings(constantSettings, orderSettings);
		AccountService.copyCustomerToOrder();

		orderSettings.store = order.store;
		return orderSettings;
	}

	/**
	 * Deletes the order's settings row when one exists, and clears the link in every case.
	 */
	public static void clearOrderSettings(OrderEntity order) {
		if (order.settings != null)
			new SettingsDao().delete(order.settings);
		order.settings = null;
	}

	/**
	 * Creates and inserts a favorite for the store, links the two both ways and updates the store.
	 * The store must not be null, since its key is read.
	 */
	public static FavoriteStoreEntity addFavoriteStore(StoreEntity store,
			boolean isSynchronized) {
		FavoriteStoreEntity favorite = new FavoriteStoreEntity();
		favorite.store = store;
		favorite.storeKey = store.key;
		favorite.timeAdded = new Date();
		store.favoriteStore = favorite;
		favorite.isSynchronized = isSynchronized;
		new FavoriteStoreDao().insert(favorite);
		new StoreEntityDao().update(store);

		return favorite;
	}

	public static void removeFavoriteStores() {
		new FavoriteStoreDao().deleteSynchronized();
	}

	/**
	 * Deletes the favorite order items one at a time through the DAO.
	 */
	public static void clearOrderItems() {
		OrderItemDAO orderItemDao = new OrderItemDAO();
		List<OrderItemEntity> favourites = orderItemDao.findFavorites();
		Iterator<OrderItemEntity> i = favourites.iterator();

		while (i.hasNext()) {
			OrderItemEntity orderItem = (OrderItemEntity) i.next();
			orderItemDao.delete(orderItem);
		}
	}

	public static StoreEntity getStore(String key) {
		return new StoreEntityDao().findByKey(key);
	}

	/**
	 * Makes the synchronized favorites match the server list. Local favorites in the list are
	 * kept, synchronized ones missing from it are deleted, and unsynchronized ones are kept. Keys
	 * left over are added as new synchronized favorites. Each leftover key must name a local
	 * store, because addFavoriteStore reads the store's key.
	 */
	public static void syncFavoriteStores(JSONArray stores) {
		List<String> storeKeys = new ArrayList<String>();
		for (int i = 0; i < stores.length(); i++)
			storeKeys.add(stores.optJSONObject(i).optString("key"));

		List<FavoriteStoreEntity> favariteStores = new FavoriteStoreDao()
				.getAll();
		for (FavoriteStoreEntity favariteStore : favariteStores) {
			if (favariteStore.store == null)
				continue;
			if (storeKeys.contains(favariteStore.store.key)) {
				storeKeys.remove(favariteStore.store.key);
				continue;
			}

			if (favariteStore.isSynchronized)
				new FavoriteStoreDao().delete(favariteStore);
		}
		for (String storeKey : storeKeys) {
			StoreEntity store = new StoreEntityDao().findByKey(storeKey);
			addFavoriteStore(store, true);
		}
	}

	/**
	 * Uses at most the first two comma-separated categories; for example, "meat,cheese" queries
	 * both. An empty foodCategory gives one empty category, and LIKE '%%' then matches every
	 * category.
	 */
	public static List<FoodItemEntity> getFoodItemsForBuildInfo(
			BuildInfoEntity buildInfo) {
		String[] foodCategories = buildInfo.foodCategory.split(",");
		String category = foodCategories.length > 0 ? foodCategories[0] : null;
		String category2 = foodCategories.length > 1 ? foodCategories[1] : null;
		return queryFoodItems(buildInfo.sic, category, category2);
	}

	/**
	 * Matches categories by substring with LIKE, so "meat" also matches "meatball". Items with an
	 * empty or null image name are left out.
	 */
	private static List<FoodItemEntity> queryFoodItems(
			StoreItemCollectionEntity sic, String category, String category2) {
		String predicate;
		String[] predicateValues;
		if (category2 != null) {
			predicate = "Zsic = ? AND (Zcategory LIKE ? OR Zcategory LIKE ?) AND ZimageName <> ''";

			predicateValues = new String[] { String.valueOf(sic.Z_PK),
					"%" + category + "%", "%" + category2 + "%" };
		} else {
			predicate = "Zsic = ? AND Zcategory LIKE ? AND ZimageName <> ''";

			predicateValues = new String[] { String.valueOf(sic.Z_PK),
					"%" + category + "%" };
		}

		return new FoodItemDao().fetchWithPredicate(predicate, predicateValues);
	}

	/**
	 * Looks up the variant in the store's current collection.
	 */
	public static MenuVariantEntity getMenuVariant(String key, StoreEntity store) {
		StoreItemCollectionEntity sic = store.storeItemCollectionEntity;
		return new MenuVariantDao().fetchByKeyAndCollection(key, sic);
	}

	/**
	 * Returns 0 for a missing or empty value; a non-numeric string throws NumberFormatException.
	 */
	public static int parseIntField(JSONObject dict, String fieldName) {
		String fieldValue = dict.optString(fieldName);
		return !isBlank(fieldValue) ? Integer.valueOf(fieldValue).intValue() : 0;
	}

	/**
	 * Searches the already loaded variants by menu variant key and returns null when none matches.
	 */
	public static MenuItemVariantEntity findMenuItemVariant(
			MenuItemEntity menuItem, String menuVariantKey) {
		for (MenuItemVariantEntity mv : menuItem.variants)
			if (mv.menuVariant.key.equals(menuVariantKey))
				return mv;
		return null;
	}

	/**
	 * Sets every store and collection modification time, and the configuration's updatedOn, to the
	 * epoch. The next server timestamp then compares as newer; for example, checkStoreModified
	 * reports true.
	 */
	public static void resetModificationTimes() {
		Date epoch = new Date(0L);
		
		StoreEntityDao storeDao = new StoreEntityDao();
		List<StoreEntity> stores = (List<StoreEntity>) storeDao.findAll();
		for (StoreEntity store : stores) {
			store.dataModifiedTime = epoch;
			storeDao.update(store);
		}
		
		resetSICModificationTimes();

		ConfigurationEntity configuration = getConfiguration();
		if (configuration != null) {
			Logger.logInfo("Resetting configuration..");
			configuration.updatedOn = new Date(0L);
			new ConfigurationDao().update(configuration);
		}
	}

	private static void resetSICModificationTimes() {
		Date epoch = new Date(0L);
		
		StoreItemCollectionDao dao = new StoreItemCollectionDao();
		List<StoreItemCollectionEntity> sics = (List<StoreItemCollectionEntity>) dao.findAll();
		for (StoreItemCollectionEntity sic : sics) {
			sic.modificationTime = epoch;
			dao.update(sic);
		}
	}

	/**
	 * Replaces the order's discounts: stored rows and the list are cleared, then each entry is
	 * inserted with positions 0, 1, 2 in array order. Null leaves the order with no discounts.
	 */
	public static void loadDiscounts(
			OrderEntity order,
			JSONArray discountsJSON) {

		new OrderDiscountEntityDao().deleteByOrder(order);
		order.discounts.clear();

		if (discountsJSON != null) {
			OrderDiscountEntity discount;
			int position = 0;

			for (int i=0; i < discountsJSON.length(); i++) {
				JSONObject entryJSON = discountsJSON.optJSONObject(i);

				discount = new OrderDiscountEntity();
				discount.order = order;
				discount.name = entryJSON.optString("desc");
				discount.amount = entryJSON.optDouble("total");
				discount.position = position++;

				new OrderDiscountEntityDao().insert(discount);
				order.discounts.add(discount);
			}
		}
	}

	/**
	 * Creates or refreshes one item variant per menu variant for the item. The price is read from
	 * the menu item's public double field named by menuItemPriceColumn; for example, "price6"
	 * takes menuItem.price6. A blank column gives NaN, and a missing or non-double field is logged
	 * and gives 0.
	 */
	private static void updateMenuItemVariants(MenuItemEntity menuItem,
											   List<MenuVariantEntity> menuVariants) {


		for (MenuVariantEntity menuVariant : menuVariants) {
			String miVarKey = buildVariantKey(menuItem, menuVariant);

			Double price = Double.NaN;
			if ((menuVariant.menuItemPriceColumn == null)
					|| (menuVariant.menuItemPriceColumn.equals(""))) {
				price = Double.valueOf(price);
			} else {
				try {
					Field field = menuItem.getClass().getField(
							menuVariant.menuItemPriceColumn);
					price = Double.valueOf(field.getDouble(menuItem));
				} catch (Exception ex) {
					String msg = String.format(
							"Error while updating variants : %s",
							ex.getMessage());
					Logger.logWarn(msg);
					price = Double.valueOf(0.0D);
				}
			}

			MenuItemVariantEntity menuItemVariant = null;

			// An existing variant with the same menu variant key is reused and its key rewritten
			// in the built form. Otherwise findOrCreateEntity searches the list for that key or
			// makes a new entity.
			Iterator<MenuItemVariantEntity> it = menuItem.variants.iterator();
			while (it.hasNext()) {
				MenuItemVariantEntity miv = (MenuItemVariantEntity) it.next();
				if (miv.menuVariant.key.equals(menuVariant.key)) {
					menuItemVariant = miv;
					break;
				}
			}

			if (menuItemVariant != null) {
				menuItemVariant.key = miVarKey;
			} else {
				menuItemVariant = (MenuItemVariantEntity) findOrCreateEntity(
						MenuItemVariantEntity.class, menuItem.variants, miVarKey, false);
			}

			menuItemVariant.menuVariant = menuVariant;
			menuItemVariant.menuItem = menuItem;
			menuItemVariant.sic = menuItem.sic;

			// menuItem.sic must be set. Otherwise the AssertionError ends the import, and the
			// surrounding transaction is rolled back in its finally block.
			if (menuItemVariant.sic == null) {
				throw new AssertionError(
						"updateMenuItemVariantsForMenuItem sic is null");
			}
			menuItemVariant.price = price.doubleValue();
			// The position follows the menu variant, not any position given for the item variant
			// in the payload.
			menuItemVariant.position = menuVariant.position;

			new MenuItemVariantDao().update(menuItemVariant);

			String msg = String.format(
					"menuItem: %s, priceCol: %s, price:%f, pos: %f",
					menuItem.key, menuVariant.menuItemPriceColumn,
					menuItemVariant.price, menuItemVariant.position);
			Logger.logVerbose(msg);
		}
	}

	/**
	 * Joins the two keys with an underscore; item key "ITEM1" and variant key "V6" give
	 * "ITEM1_V6".
	 */
	private static String buildVariantKey(MenuItemEntity menuItem, MenuVariantEntity menuVariant) {
		return String.format("%s_%s", new Object[] { menuItem.key,
				menuVariant.key });
	}

	/**
	 * Copies the nutrition values onto the entity. Each missing numeric key becomes NaN and each
	 * missing text key an empty string, so a partial dictionary overwrites earlier values.
	 */
	private static void loadNutrition(NutritionEntity nutrition,
			JSONObject nutritionsJSON) {

		nutrition.calcium = nutritionsJSON.optDouble("calcium");
		nutrition.calories = nutritionsJSON.optDouble("calories");
		nutrition.caloriesFromFat = nutritionsJSON
				.optDouble("caloriesFromFat");
		nutrition.carbohydrates = nutritionsJSON.optDouble("carbohydrates");
		nutrition.cholesterol = nutritionsJSON.optDouble("cholesterol");
		nutrition.desc = nutritionsJSON.optString("nutritionalDescription");
		nutrition.dietaryFiber = nutritionsJSON.optDouble("dietaryFiber");
		nutrition.iron = nutritionsJSON.optDouble("iron");
		nutrition.magnesium = nutritionsJSON.optDouble("magnesium");
		nutrition.manganese = nutritionsJSON.optDouble("manganese");
		nutrition.monounsaturatedFat = nutritionsJSON.optDouble("monounsaturatedFat");
		nutrition.niacin = nutritionsJSON.optDouble("niacin");
		nutrition.phosphorous = nutritionsJSON.optDouble("phosphorous");
		nutrition.polyunsaturatedFat = nutritionsJSON.optDouble("polyunsaturatedFat");
		nutrition.potassium = nutritionsJSON.optDouble("potassium");
		nutrition.protein = nutritionsJSON.optDouble("protein");
		nutrition.riboflavin = nutritionsJSON.optDouble("riboflavin");
		nutrition.saturatedFat = nutritionsJSON.optDouble("saturatedFat");
		nutrition.servingSize = nutritionsJSON.optDouble("servingSize");
		nutrition.servingSizeUnit = nutritionsJSON.optString("servingSizeUnit");
		nutrition.sodium = nutritionsJSON.optDouble("sodium");
		nutrition.sugars = nutritionsJSON.optDouble("sugars");
		nutrition.thiamin = nutritionsJSON.optDouble("thiamin");
		nutrition.totalFat = nutritionsJSON.optDouble("totalFat");
		nutrition.transFat = nutritionsJSON.optDouble("transFat");
		nutrition.vitamineA = nutritionsJSON.optDouble("vitaminA");
		nutrition.vitamineB3 = nutritionsJSON.optDouble("vitaminB3");
		nutrition.vitamineB5 = nutritionsJSON.optDouble("vitaminB5");
		nutrition.vitamineB6 = nutritionsJSON.optDouble("vitaminB6");
		nutrition.vitamineB12 = nutritionsJSON.optDouble("vitaminB12");
		nutrition.vitamineC = nutritionsJSON.optDouble("vitaminC");
		nutrition.vitamineE = nutritionsJSON.optDouble("vitaminE");
		nutrition.zinc = nutritionsJSON.optDouble("zinc");
	}

	/**
	 * Returns the first entity in the list whose public key field equals key, unless isUpdateMode
	 * is true or the list is null. Otherwise it creates an instance through the public no-argument
	 * constructor and sets its key. Reflection failures are logged and can leave a null result or
	 * an entity without a key. The new entity is neither added to the list nor saved here.
	 */
	private static Object findOrCreateEntity(Class<?> entityClass,
			List<?> entities, String key, boolean isUpdateMode) {
		Object entity = null;
		if ((!isUpdateMode) && (entities != null))
			entity = findInListByKey(entities, key);

		if (entity == null) {
			try {
				entity = entityClass.newInstance();

				Field fieldName = entityClass.getField("key");

				fieldName.set(entity, key);
			} catch (InstantiationException e) {
				Logger.logError(e.getMessage());
			} catch (IllegalAccessException e) {
				Logger.logError(e.getMessage());
			} catch (NoSuchFieldException e) {
				Logger.logError(e.getMessage());
			}
		}

		return entity;
	}

	/**
	 * Compares each object's public String key field; objects that lack that field are logged and
	 * skipped.
	 */
	private static Object findInListByKey(List<?> entities, String key) {
		for (Object object : entities) {
			try {
				Field fieldName = object.getClass().getField("key");
				String value = (String) fieldName.get(object);

				if (value.equals(key))
					return object;
			} catch (NoSuchFieldException e) {
				Logger.logError(e.getMessage());
			} catch (IllegalArgumentException e) {
				Logger.logError(e.getMessage());
			} catch (IllegalAccessException e) {
				Logger.logError(e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Fetches the first order item whose key matches.
	 */
	public static OrderItemEntity getOrderItem(String orderItemKey) {
		OrderItemDAO orderItemDao = new OrderItemDAO();
		return (OrderItemEntity) orderItemDao.fetchFirst(
				"Zkey = ?", new String[] { orderItemKey });
	}

	public static List<OrderItemEntity> queryOrderItems(String whereClause,
			String[] whereArgs) {
		OrderItemDAO orderItemDao = new OrderItemDAO();
		return orderItemDao.findWhere(whereClause, whereArgs, null);
	}

	public static OrderEntity getOrderByKey(String orderKey) {
		OrderEntityDao dao = new OrderEntityDao();
		return dao.fetchFirstWithPredicate5("Zkey = ?",
				new String[] { orderKey });
	}

	/**
	 * Runs the same substring category query with a single category.
	 */
	public static List<FoodItemEntity> getFoodItems(StoreEntity store, String category) {
		StoreItemCollectionEntity sic = store.storeItemCollectionEntity;
		return queryFoodItems(sic, category, null);
	}

	public static void deleteOrderFoodItem(OrderFoodItemEntity orderFoodItem) {
		new OrderFoodItemDAO().delete(orderFoodItem);
	}

	/**
	 * Deletes each child line, then replaces the list with a new empty one rather than clearing
	 * it, so any other holder of the old list keeps its contents.
	 */
	public static void clearChildOrderItems(OrderMenuItemEntity orderMenuItem) {
		for (int i = 0; i < orderMenuItem.childOrderMenuItems.size(); i++) {
			OrderMenuItemEntity childOrderMenuItem = orderMenuItem.childOrderMenuItems
					.get(i);
			new OrderMenuItemDao().delete(childOrderMenuItem);
		}

		orderMenuItem.childOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
	}

	/**
	 * True for null or empty; a string holding only whitespace is not blank.
	 */
	private static boolean isBlank(String value) {
		return (value == null) || (value.equals(""));
	}

	/**
	 * Returns the resource value for the key in this collection, or null when no such resource
	 * exists.
	 */
	public static String getResourceValue(String key, StoreItemCollectionEntity sic) {
		ResourceDao dao = ResourceDao.getInstance();
		ResourceEntity resource = dao.findByKeyAndCollection(key, sic);
		return resource == null ? null : resource.value;
	}

	public static List<SpecialEntity> getSpecials(StoreEntity store) {
		SpecialEntityDao dao = new SpecialEntityDao();
		return dao.getSpecialsForStore(store);
	}

	/**
	 * The store must have a collection, because the collection's primary key is read.
	 */
	public static ComboEntity getCombo(StoreEntity store, String comboKey) {
		StoreItemCollectionEntity sic = store.storeItemCollectionEntity;

		ComboDao comboDao = new ComboDao();
		return comboDao.getByKeyAndSic(comboKey, sic.Z_PK);
	}

	/**
	 * Copies every public field, except the excluded names, from source to destination through
	 * ReflectionHelper. The excluded array is sorted in place for binarySearch, which changes the
	 * order of the caller's array.
	 */
	public static void copyFieldsExcept(Object source, Object destination,
			String[] excludedFileds) {
		Arrays.sort(excludedFileds);

		Field[] fields = source.getClass().getFields();
		String[] fieldNames = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			fieldNames[i] = field.getName();
		}

		for (String fieldName : fieldNames) {
			if (Arrays.binarySearch(excludedFileds, fieldName) < 0) {
				Object value = ReflectionHelper.objectValueForKey(source,
						fieldName);
				ReflectionHelper.setValueForKey(destination, value, fieldName);
			}
		}
	}

	/**
	 * The configuration is a single row keyed CURRENT.
	 */
	public static ConfigurationEntity getConfiguration() {
		return (ConfigurationEntity) findByKey(ConfigurationEntity.class,
				"CURRENT");
	}

	/**
	 * Updates or creates the CURRENT configuration from the server dictionary and saves it with
	 * updatedOn set to now. latestClientVersion and minimumClientVersion must be present as
	 * objects holding a per-platform entry, since optJSONObject returns null when they are
	 * missing.
	 */
	public static ConfigurationEntity saveConfiguration(JSONObject dict) {
		ConfigurationEntity configuration = getConfiguration();
		if (configuration == null) {
			configuration = new ConfigurationEntity();
			configuration.key = "CURRENT";
		}

		configuration.status = dict.optString("status");
		configuration.version = dict.optString("version");
		configuration.latestClientVersion = dict.optJSONObject(
				"latestClientVersion").optString(platformKey);
		configuration.minimumClientVersion = dict.optJSONObject(
				"minimumClientVersion").optString(platformKey);

		JSONArray storeItemCollections = dict
				.optJSONArray("storeItemCollections");
		// Only the first collection in the list is recorded.
		if ((storeItemCollections != null) && (storeItemCollections.length() > 0)) {
			JSONObject sicDict = storeItemCollections.optJSONObject(0);
			configuration.sicKey = sicDict.optString("key");
			configuration.sicModificationTime = DateUtils
					.parseIso8601DateTime(sicDict.optString("modificationTime"));
		}

		String sicMode = dict.optString("sicMode");
		String simulatedSicMode = SettingsStore.getInstance()
				.getSimulateServerSicMode();
		// A non-empty simulated mode from SettingsStore overrides the server value, and an empty
		// result falls back to "SL".
		if (!simulatedSicMode.equals("")) {
			Logger.logWarn("Actual sicMode in Configuration: %s", sicMode);
			Logger.logWarn("Simulating server SIC Mode: %s", simulatedSicMode);
			sicMode = simulatedSicMode;
		}
		configuration.sicMode = sicMode;
		if ((configuration.sicMode == null)
				|| (configuration.sicMode.equals(""))) {
			configuration.sicMode = "SL";
		}

		configuration.updatedOn = new Date();

		ConfigurationDao dao = new ConfigurationDao();
		dao.save(configuration);

		return configuration;
	}

	/**
	 * Creates or updates the level by key. A null json keeps the stored data, and processedOn is
	 * cleared on every save.
	 */
	public static SICLevelEntity saveSICLevel(String sicKey, String name,
			Date modificationTime, String json) {
		SICLevelEntity sicLevel = getSICLevel(sicKey);
		if (sicLevel == null) {
			sicLevel = new SICLevelEntity();
			sicLevel.key = sicKey;
		}
		sicLevel.name = name;
		sicLevel.modificationTime = modificationTime;
		if (json != null) {
			sicLevel.data = json;
		}
		sicLevel.updatedOn = new Date();
		sicLevel.processedOn = null;

		SICLevelDao dao = new SICLevelDao();
		dao.save(sicLevel);

		return sicLevel;
	}

	public static SICLevelEntity getSICLevel(String sicKey) {
		return (SICLevelEntity) findByKey(SICLevelEntity.class, sicKey);
	}

	public static List<StoreEntity> getAllStores() {
		StoreEntityDao dao = new StoreEntityDao();
		return (List<StoreEntity>) dao.findAll();
	}

	public static List<OrderEntity> getAllOrders() {
		OrderEntityDao dao = new OrderEntityDao();
		return (List<OrderEntity>) dao.getPastOrders();
	}

	/**
	 * Returns the favorite order items, the same set clearOrderItems deletes.
	 */
	public static List<OrderItemEntity> getAllOrderItems() {
		OrderItemDAO dao = new OrderItemDAO();
		return (List<OrderItemEntity>) dao.findFavorites();
	}

	public static List<FavoriteStoreEntity> getAllFavoriteStores() {
		FavoriteStoreDao dao = new FavoriteStoreDao();
		return (List<FavoriteStoreEntity>) dao.getAll();
	}

	public static void saveStore(StoreEntity store) {
		StoreEntityDao dao = new StoreEntityDao();
		dao.delete(store);
	}

	/**
	 * Expects a store keyed Default that has a collection; a missing collection raises
	 * AssertionError.
	 */
	public static StoreEntity getDefaultStore() {
		StoreEntity store = getStore("Default");

		if (store.storeItemCollectionEntity == null) {
			throw new AssertionError(
					"Default store always should have storeItemCollection");
		}

		return store;
	}

	/**
	 * Works like findByKey but is limited to one collection through its primary key.
	 */
	public static Object findEntityBySICAndKey(Class<?> entityClass,
			StoreItemCollectionEntity sic, String key) {
		return queryEntity(entityClass, "Zsic = ? AND Zkey = ?",
				new String[] { String.valueOf(sic.Z_PK), key });
	}
}
