/*
 * Revalidates an order's contents against a given store, removing anything the store cannot serve
 * and rebinding the surviving entities to that store's item collection. The walk goes from order
 * items down to menu items, then to food items and combo sub-items. At each level, children that
 * fail are detached through OrderHelper and removed from their list, and an order item left with
 * no menu items is dropped too. Entities from a different collection are looked up by key in the
 * target collection through EntityService. initStore must run first because every check reads the
 * fields it sets, and both public methods call it.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.dao.SettingsDao;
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
import com.bridabex.subway.utility.FlagHolder;
import com.bridabex.subway.utility.OrderHelper;

import java.util.Iterator;

public final class OrderValidator {
	private StoreEntity store;
	private StoreItemCollectionEntity storeItemCollection;
	private ItemExceptionHelper itemLookup;
	/**
	 * Its enabled flag decides whether platters and giant subs are allowed for this store.
	 */
	private FlagHolder menuAvailability;
	
	// Instance Initialization
	private void initStore(StoreEntity store) {
		this.store = store;
		this.storeItemCollection = store.storeItemCollectionEntity;
		this.itemLookup = new ItemExceptionHelper(store);
		this.menuAvailability = OrderConflictChecker.buildStoreContext(store);
	}
	
	// Public Handlers
	public final void validateOrder(OrderEntity order, StoreEntity store) {
		this.initStore(store);
		// Iterator.remove lets items be dropped while the list is being walked without a
		// ConcurrentModificationException.
		Iterator<OrderItemEntity> itemIter = order.orderItems.iterator();
		while(itemIter.hasNext()) {
			OrderItemEntity orderItem = itemIter.next();
			this.validateOrderItem(orderItem);
			if(orderItem.orderMenuItems.size() == 0) {
				OrderHelper.detachOrderItem(orderItem);
				itemIter.remove();
			}
		}
		order.store = this.store;
		// Switching stores also clears the drop-off location and time, reapplies payment defaults
		// and persists the settings; totals are then recalculated for whatever items survived.
		if(order.settings != null) {
			order.settings.store = store;
			order.settings.dropOffLocationKey = null;
			order.settings.dropOffTime = 0; 
			OrderHelper.applyPaymentDefaults(order.settings);
			(new SettingsDao()).update(order.settings);
		}
		OrderHelper.recalculateOrder(order);
	}
	
	private void validateOrderItem(OrderItemEntity orderItem) {
		Iterator<OrderMenuItemEntity> miIter = orderItem.orderMenuItems.iterator();
		while(miIter.hasNext()) {
			OrderMenuItemEntity orderMenuItem = miIter.next();
			boolean menuItemRemoved = this.validateOrderMenuItem(orderMenuItem);
			if(menuItemRemoved) {
				miIter.remove();
			}
		}
		// Packages are normalized only when something remains; an emptied item is left for
		// validateOrder to remove.
		if(orderItem.orderMenuItems.size() > 0) {
			OrderHelper.normalizePackages(orderItem);
		}
		orderItem.store = this.store;
	}

	/**
	 * Returns true when the caller must remove this menu item from its list, and by then the item
	 * has already been detached. Checks run in order: menu item, variant, food items, then combo,
	 * and a failure at one stage skips the stages after it.
	 */
	private boolean validateOrderMenuItem(OrderMenuItemEntity orderMenuItem) {
		boolean menuItemRemoved = false;
		MenuItemEntity menuItem = orderMenuItem.menuItem; 
		menuItem = (MenuItemEntity)this.resolveEntity(menuItem, menuItem.key, menuItem.sic);
		// A menu item missing from the store's collection or not enabled there is dropped;
		// platters and giant subs are also dropped when menuAvailability is disabled.
		if(menuItem == null || !itemLookup.isEnabled(menuItem)) {
			OrderHelper.detachMenuItem(orderMenuItem);
			menuItemRemoved = true;
		} else if (!menuAvailability.enabled && (OrderHelper.isPlatter(menuItem) || OrderHelper.isGiantSub(menuItem))) {
			OrderHelper.detachMenuItem(orderMenuItem);
			menuItemRemoved = true;
		}  else {
			orderMenuItem.menuItem = menuItem;
			MenuItemVariantEntity menuItemVariant = orderMenuItem.menuItemVariant;
			MenuItemVariantEntity resolvedVariant = null;
			if(menuItemVariant != null) {
				resolvedVariant = (MenuItemVariantEntity)this.resolveEntity(menuItemVariant, menuItemVariant.key, menuItemVariant.sic);				
			}
			// A variant that was set but cannot be resolved drops the menu item, while a resolved
			// variant with a null or empty key skips the enabled check and is kept.
			if (menuItemVariant != null && (resolvedVariant == null || (resolvedVariant.key != null && !resolvedVariant.key.equals("") && !itemLookup.isEnabled(resolvedVariant)))) {
				OrderHelper.detachMenuItem(orderMenuItem);
				menuItemRemoved = true;
			} else  {
				orderMenuItem.menuItemVariant = resolvedVariant;
				// Food items are checked only for flavorable items that are not platters or giant
				// subs, and if every food item is removed, the menu item goes as well.
				if(OrderHelper.isFlavorableItem(menuItem) && !OrderHelper.isPlatter(menuItem) && !OrderHelper.isGiantSub(menuItem)) {
					Iterator<OrderFoodItemEntity> orderFoodItemIter = orderMenuItem.orderFoodItems.iterator();
					while(orderFoodItemIter.hasNext()) {
						OrderFoodItemEntity orderFoodItem = orderFoodItemIter.next();
						FoodItemEntity foodItem = orderFoodItem.foodItem;
						foodItem = (FoodItemEntity)this.resolveEntity(foodItem, foodItem.key, foodItem.sic);
						if(foodItem == null || !itemLookup.isEnabled(foodItem)) {
							OrderHelper.detachFoodItem(orderFoodItem);
							orderFoodItemIter.remove();
						} else {
							orderFoodItem.foodItem = foodItem;
						}
					}
					if(orderMenuItem.orderFoodItems.size() == 0) {
						OrderHelper.detachMenuItem(orderMenuItem);
						menuItemRemoved = true;
					} else if (orderMenuItem.orderCombo != null) {
						// Check If Combo & Subitems Available
						ComboEntity combo = orderMenuItem.orderCombo.combo;
						// An unavailable combo is dropped below, after its sub-items are
						// checked.
						combo = combo == null ? null : (ComboEntity)this.resolveEntity(combo, combo.key, combo.sic);
						boolean comboAvailable = combo != null && itemLookup.isEnabled(combo);
						if(comboAvailable) {
							orderMenuItem.orderCombo.combo = combo; 
						}
						// The count taken before validation detects removals: a combo with 2
						// sub-items, one of which fails, ends with 1, so 1 != 2 and the combo is
						// dropped.
						int subItemCountBefore = orderMenuItem.orderCombo.comboOrderMenuItems.size();
						Iterator<OrderMenuItemEntity> comboItemIter = orderMenuItem.orderCombo.comboOrderMenuItems.iterator();
						while(comboItemIter.hasNext()) {
							OrderMenuItemEntity comboItem = comboItemIter.next();
							// Sub-items go back through this same method, so their own variants,
							// food items and nested combos are checked too.
							boolean removeSideItem = this.validateOrderMenuItem(comboItem);
							if(removeSideItem) { comboItemIter.remove(); }
						}
						// If the combo is unavailable or any sub-item was removed, the combo is
						// dropped as a whole and the menu item is persisted without it.
						if (!comboAvailable || orderMenuItem.orderCombo.comboOrderMenuItems.size() != subItemCountBefore) {
							OrderHelper.detachCombo(orderMenuItem.orderCombo);
							orderMenuItem.orderCombo = null;
							OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
							orderMenuItemDao.update(orderMenuItem);
						}
					}
				}
			}
		}
		return menuItemRemoved;
	}
	
	/**
	 * Returns the entity unchanged when it is null or its collection key matches the validator's
	 * collection. Otherwise it looks up an entity of the same class with the same key in the
	 * target collection, and the result may be null.
	 */
	private Object resolveEntity(Object entity, String key, StoreItemCollectionEntity itemCollection) {
		if(entity == null || storeItemCollection.key.equals(itemCollection.key)) {
			return entity;
		}
		EntityService entityService = EntityService.getInstance();
		entity = entityService.findEntityBySICAndKey(entity.getClass(), storeItemCollection, key);
		return entity;
	}
	
	/**
	 * Validates a single order item for a store without removing it from its order or
	 * recalculating order totals, then passes it to OrderHelper.getOrderItemSummaries.
	 */
	public final void validateOrderItemForStore(OrderItemEntity orderItem, StoreEntity store) {	
		this.initStore(store);
		this.validateOrderItem(orderItem);
		OrderHelper.getOrderItemSummaries(orderItem, store);
	}	
}
