/*
 * Keeps static in-memory lists of menu, food and main-menu entities loaded through the DAO
 * classes, keyed by the store's key plus a suffix so several stores can share each map. refresh
 * empties every map and preloads main menus, food items, all menu items and the "Sub" category,
 * then sets loaded, which ensureLoaded checks before reloading. Some getters return copies and
 * others return the cached list itself.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.dao.FoodItemDao;
import com.bridabex.subway.dao.MainMenuDao;
import com.bridabex.subway.dao.MenuItemDao;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MainMenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class EntityCache {
	
	@SuppressWarnings("unchecked")
	private static HashMap<String, List<MenuItemEntity>> menuItemsCache = new HashMap();
	@SuppressWarnings("unchecked")
	private static HashMap<String, List<MenuItemEntity>> categoryCache = new HashMap();
	@SuppressWarnings("unchecked")
	private static HashMap<String, List<MainMenuEntity>> mainMenuCache = new HashMap();
	@SuppressWarnings("unchecked")
	private static HashMap<String, List<FoodItemEntity>> foodItemCache = new HashMap();
	@SuppressWarnings("unchecked")
	private static HashMap<String, List<MenuVariantEntity>> variantCache = new HashMap();
	
	/**
	 * This flag is public and clearAll does not reset it, so clearing the maps alone leaves
	 * ensureLoaded treating the cache as filled; the getters still reload empty keys on demand.
	 */
	public static boolean loaded = false;
	
	// Clears out all caches
	public static void clearAll() {
		menuItemsCache.clear();
		categoryCache.clear();
		mainMenuCache.clear();
		foodItemCache.clear();
		variantCache.clear();
		System.gc();
	}

	public static void refresh(StoreItemCollectionEntity store) {
     	Utilities.appendDebugLog(" refreshCache");

     	clearAll();

     	getMainMenus(store);
     	// With the flag set, food items are neither preloaded here nor stored by getFoodItems.
     	if(!SubwayApplication.debugFlagUnused)
     		getFoodItems(store);
     	getMenuItems(store); //everything
     	// The full list and this category list both live in categoryCache, under the different
     	// suffixes "-menuItems" and "-menuItemCategories=Sub".
     	getMenuItemsByCategories("Sub", store);
     	System.gc();
     	loaded = true;
	}

	public static void ensureLoaded(StoreItemCollectionEntity store) {
		if (!loaded)
			refresh(store);
	}


	public static List<MenuItemEntity> getPackageItems(String pkgId, StoreItemCollectionEntity store) {
		String cacheKey = store.key + "-packageitems-" + pkgId;
		if (!menuItemsCache.containsKey(cacheKey)) {
	   		MenuItemDao daoFactory = new MenuItemDao();
	   		menuItemsCache.put(cacheKey, daoFactory.findByPackage(store, pkgId, false));
	   	}

		// Returns the cached list itself, so a caller that changes it changes the cache.
		return menuItemsCache.get(cacheKey);
	}

	public static List<MainMenuEntity> getMainMenus( StoreItemCollectionEntity store) {
		String cacheKey = store.key + "-mainMenus";
   	   	if (!mainMenuCache.containsKey(cacheKey)) {
	    	MainMenuDao dao = new MainMenuDao();
	    	mainMenuCache.put(cacheKey, dao.fetchMenuCategoriesForStore(store.Z_PK));
   	   	}
   	   	// Returns a copy, so callers can change it without touching the cache.
   	   	return new ArrayList<MainMenuEntity>(mainMenuCache.get(cacheKey));
	}

	public static List<MenuItemEntity> getMenuItems(StoreItemCollectionEntity store) {
		String cacheKey = store.key + "-menuItems";
	  	MenuItemDao daoFactory = new MenuItemDao();
	  	// Unlike the other getters, this one queries the DAO on every call and overwrites the
	  	// entry without checking the key first; only the returned copy keeps callers apart from
	  	// the cache.
	  	categoryCache.put(cacheKey, daoFactory.findMenuItemsByCollection(store));
	  	return new ArrayList<MenuItemEntity>(categoryCache.get(cacheKey));
	}

	private static List<FoodItemEntity> getFoodItems(StoreItemCollectionEntity store) {
		String cacheKey = store.key + "-foodItems";
	   	if (!foodItemCache.containsKey(cacheKey)) {
	   		FoodItemDao daoFactory = new FoodItemDao();
	   		// In this mode the map is emptied and a fresh, uncached list is returned on every
	   		// call.
	   		if( SubwayApplication.debugFlagUnused ) {
	   			foodItemCache.clear();
	   			return daoFactory.findForStoreItemCollection(store, null, null);
	   		}
	   		foodItemCache.put(cacheKey, daoFactory.findForStoreItemCollection(store, null, null));
	   	}
	   	return new ArrayList<FoodItemEntity>(foodItemCache.get(cacheKey));
	 }

	public static FoodItemEntity findFoodItem(StoreItemCollectionEntity store, String menuItemId) {
		List<FoodItemEntity> fis = getFoodItems(store);
		// Scans by key in order and returns null if no item matches.
		for (FoodItemEntity fi : fis)
			if (fi.key.equals(menuItemId))
				return fi;

		return null;
	}

	public static MenuItemEntity findMenuItem(StoreItemCollectionEntity store, String menuItemId) {
		List<MenuItemEntity> fis = getMenuItems(store);
		for (MenuItemEntity fi : fis)
			if (fi.key.equals(menuItemId))
				return fi;

		return null;
	}

	public static List<FoodItemEntity> getFoodItemsFiltered(StoreItemCollectionEntity store, String menuItemId, String modifierRef) {
		// Not cached
		FoodItemDao daoFactory = new FoodItemDao();
		return daoFactory.findForStoreItemCollection(store, menuItemId, modifierRef);
	}

	
	public static List<MenuItemEntity> getMenuItemsByCategories(String categories, StoreItemCollectionEntity store) {
		String cacheKey = store.key + "-menuItemCategories=" + categories;
		if (!categoryCache.containsKey(cacheKey)) {

			String[] cats = categories.split(",");
			// getMenuItems hands back a copy, so removing non-matching items below leaves the
			// "-menuItems" entry whole.
			List<MenuItemEntity> rawItems = getMenuItems(store);
			for (Iterator<MenuItemEntity> iterator = rawItems.iterator(); iterator.hasNext();) {
			    MenuItemEntity mie = iterator.next();
		    
			    boolean found = false;
			    // Matching is exact for each comma-separated part. "Sub,Salad" keeps items in
			    // category Sub or Salad, while "Sub, Salad" keeps only Sub because its second part
			    // is " Salad". Items with a null category are removed.
			    for(String cat : cats)
			    	if (cat.equals(mie.category))
			    		found = true;
			    
			    if(!found)
			    	iterator.remove();
			}

			categoryCache.put(cacheKey, rawItems);
		}

		// Returns the cached filtered list itself, not a copy.
		return categoryCache.get(cacheKey);
	}
}
