/*
 * Gathers every priced part of an order or order item into one deduplicated table, then prices
 * that table against a chosen store. The forItem and forOrder factories set the item collection of
 * the order's store and walk the order tree through collectItemPrices and collectMenuItemPrices,
 * which add entries keyed by item key, optional variant key and price column. computePrices then
 * resolves each entry in the target store and stores an ItemPriceInfo under the caller's group key
 * in the entry's stateDict. refreshEntities swaps entry items for those of another item
 * collection.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.dao.ComboDao;
import com.bridabex.subway.entities.ComboEntity;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionHelper;

import java.util.Collection;
import java.util.HashMap;

public final class OrderInventory {

	/* MARK: Inventory Management */
	HashMap<String, ItemEntry> entries = new HashMap<String, ItemEntry>();
	/**
	 * Set only by the factories; computePrices compares the target store's collection with it, and
	 * since equals on null is false, an instance made any other way looks every entry up again on
	 * each call.
	 */
	private StoreItemCollectionEntity storeItemCollection;

	/**
	 * Builds the entry key from item key, optional variant key and price column, e.g. item "s1",
	 * variant "v1", column "comboPrice" gives "s1/v1_comboPrice", and with no variant and a null
	 * column gives "s1_price".
	 */
	private ItemEntry addEntry(Object item, MenuItemVariantEntity variant, String itemKey, String price) {
		// A null or empty column falls back to the plain "price" column, so both spell the same
		// key.
		if(price==null || price.equals("")){
			price = "price";
		}

		String entryKey;

		if (variant!=null) {
			entryKey = String.format("%s/%s_%s", itemKey, variant.key, price);
		} else {
			entryKey = String.format("%s_%s", itemKey, price);
		}

		// A repeated key returns the existing entry unchanged, so the first item and variant
		// objects seen for that key are the ones kept and priced.
		ItemEntry entry = entries.get(entryKey);
		if (entry == null) {
			entry = new ItemEntry();
			entry.groupKey = entryKey;
			entry.itemKey = itemKey;
			entry.priceKey = price;
			entry.item = item;
			entry.variant = variant;
			entries.put(entryKey, entry);
		}

		return entry;
	}

	private ItemEntry addEntry(Object item, String itemKey, String price) {
		return addEntry(item, null, itemKey, price);
	}

	/** 
	 * Given an order menu item (including subitems for combos and 
	 * optional items), extract a list of prices:  variant, 
	 * (parent) combo, and flavors.
	 */	
	private void collectMenuItemPrices( OrderMenuItemEntity item, boolean isCombo, boolean isKidsCombo ){
		MenuItemEntity menuItem = item.menuItem;
		// Combo subitems are priced from the combo column of the menu item and ignore their
		// variant, so the same menu item inside and outside a combo yields two separate entries.
		if( isCombo ){
			if( isKidsCombo ){
				addEntry(menuItem, menuItem.key, "kidsCombo.price");
			} else {
				addEntry(menuItem, menuItem.key, "comboPrice");
			}
		} else {
			MenuItemVariantEntity variant = item.menuItemVariant;
			// Without a variant the regular "price" column is used; with one, the column comes
			// from the variant's menu variant.
			String priceColumn = (variant != null ? variant.menuVariant.menuItemPriceColumn : "price");
			addEntry(menuItem, variant, menuItem.key, priceColumn);
		}

		// collect flavor prices
		if (OrderHelper.isFlavorableItem(menuItem)) {
			for( OrderFoodItemEntity foodItem : item.orderFoodItems ){
				FoodItemEntity base = foodItem.foodItem;
				addEntry(base, base.key, "price");
			}
		}

		// collection combo prices
		if (item.orderCombo != null) {
			// record optional combo item
			ComboEntity combo = item.orderCombo.combo;
			if (combo != null) {
				addEntry(combo, combo.key, "price");
			}

			// Recomputed for each nested combo, so whether a subitem uses "kidsCombo.price"
			// depends only on the key of the combo that directly contains it, not on the flag
			// passed in.
			isKidsCombo = (combo != null && combo.key.equals("KidsMealCombo"));
			
			// Recurses with isCombo true; a subitem that carries its own orderCombo is walked the
			// same way.
			for( OrderMenuItemEntity comboItem: item.orderCombo.comboOrderMenuItems ){
				collectMenuItemPrices(comboItem, true, isKidsCombo);
			}
		}
	}

	/**
	 * Each order menu item starts as a non-combo item, so its own variant column decides its
	 * price.
	 */
	private void collectItemPrices(OrderItemEntity item) {
		for( OrderMenuItemEntity menuItem : item.orderMenuItems ){
			collectMenuItemPrices( menuItem, false, false );
		}
	}

	public void logInventory() {
		Logger.logVerbose("orderInventory: %s", entries);
	}

	public void computePrices( StoreEntity store, String groupKey, FlagHolder selectedFlavors ) {
		ItemExceptionHelper itemExceptionHelper = new ItemExceptionHelper(store);
		// When the store's item collection differs from the one the inventory was built from,
		// every entry is looked up again by key in the new collection.
		boolean newStore = !store.storeItemCollectionEntity.equals(storeItemCollection);

		Collection<ItemEntry> collection = entries.values();
		Object item;
		MenuItemVariantEntity variant;

		for (ItemEntry entry : collection) {

			/* find item in new store */
			if (newStore) {
				// The lookup uses the runtime class of the stored item, so menu items, food items
				// and combos each resolve to their own type; a key missing from the new store
				// leaves item null.
				item = EntityService.getInstance().findEntityBySICAndKey(entry.item.getClass(), store.storeItemCollectionEntity, entry.itemKey);
				variant = null;
				if (entry.variant != null) {
					variant = (MenuItemVariantEntity) EntityService.getInstance().findEntityBySICAndKey(entry.variant.getClass(), store.storeItemCollectionEntity, entry.variant.key);
				}
			} else {
				item = entry.item;
				variant = entry.variant;
			}

			// An entry is disabled if the item is not enabled in this store, or, when the item is,
			// if its variant is not.
			boolean disabled = !itemExceptionHelper.isEnabled(item);
			if (!disabled && variant != null) {
				disabled = !itemExceptionHelper.isEnabled(variant);
			}
			
			/** Check if platter or giant sub is enabled by group. */
			if( !disabled && !selectedFlavors.enabled ){
				// Checked on the stored item, not the re-resolved one, and only when
				// selectedFlavors is not enabled; then platters and giant subs are disabled.
				disabled = ((entry.item instanceof MenuItemEntity) && 
						(OrderHelper.isPlatter((MenuItemEntity)entry.item) || OrderHelper.isGiantSub((MenuItemEntity)entry.item)));
			}
			
			/* Look up price in current store */
			double price = 0;
			double totalItemsPrice = 0;
			// An item not found in the store keeps price 0.
			if (item != null) {
				price = OrderHelper.getItemPrice(item, variant, entry.itemKey, entry.priceKey, store);
			}

			// For food items the prices of their own order food items are summed one level deep
			// with no keys or variant; other entries keep 0.
			if( item instanceof FoodItemEntity ){
				/** Add extra flavors but don't recurse further.  eg not subitems of subs . */
				for( OrderFoodItemEntity foodItem : ((FoodItemEntity)item).orderFoodItems ){
					totalItemsPrice += OrderHelper.getItemPrice(foodItem, null, null, null, store);
				}
			}

			ItemPriceInfo priceInfo = new ItemPriceInfo( this, disabled, price, totalItemsPrice );

			// stateDict holds one result per group key; computing again with the same key replaces
			// the earlier result.
			if (entry.stateDict == null) {
				entry.stateDict = new HashMap<>();
			}
			entry.stateDict.put(groupKey, priceInfo);
		}
	}

	/**
	 * Both factories record the order's item collection before collecting, so a following
	 * computePrices for the same store reuses the stored entities instead of looking them up.
	 */
	public static OrderInventory forItem( OrderItemEntity orderItem ){
		OrderInventory inventory = new OrderInventory();
		inventory.storeItemCollection = orderItem.store.storeItemCollectionEntity;
		inventory.collectItemPrices(orderItem);
		return inventory;
	}

	public static OrderInventory forOrder( OrderEntity order ){
		OrderInventory inventory = new OrderInventory();
		inventory.storeItemCollection = order.store.storeItemCollectionEntity;
		for( OrderItemEntity orderItem : order.orderItems ){
			inventory.collectItemPrices(orderItem);
		}
		return inventory;
	}

	/**
	 * Only menu items, food items and combos are replaced, looked up by their stored keys;
	 * variants and storeItemCollection are left as they are.
	 */
	public void refreshEntities(StoreItemCollectionEntity sic) {
		Collection<ItemEntry> collection = entries.values();
		for (ItemEntry entry : collection) {
			/* find item in new store */
			if (entry.item instanceof MenuItemEntity) {
				entry.item = EntityCache.findMenuItem(sic, (String)entry.itemKey);
			} else if (entry.item instanceof FoodItemEntity) {
				entry.item = EntityCache.findFoodItem(sic, (String)entry.itemKey);			
			} else if( entry.item instanceof ComboEntity ){
 				entry.item = new ComboDao().getByKeyAndSic((String)entry.itemKey, sic.Z_PK);
			}
		}
	}
}
