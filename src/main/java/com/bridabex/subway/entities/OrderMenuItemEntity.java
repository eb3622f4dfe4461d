/*
 * Holds one menu item line in an order: the menu item and variant, quantity, prices, calories and
 * flags. It also holds an optional combo it owns, its chosen food items, links to a parent order
 * item, combo, package or menu item, and its child menu items. reset and the copy constructors
 * overwrite this object from another one. They deep-copy the combo, food items and children, and
 * share the menu item and variant. copyKeys controls whether Z_PK values are carried over.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.OrderMenuItemDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderMenuItemEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public double itemPrice;
	public int position;
	public int quantity;
	public int totalCalories;
	public double totalPrice;
	public MenuItemEntity menuItem;
	public MenuItemVariantEntity menuItemVariant;
	public String flags;
	
	public OrderComboEntity orderCombo;
	public List<OrderFoodItemEntity> orderFoodItems;
	public OrderItemEntity orderItem;
	public OrderComboEntity parentOrderCombo;
	public OrderPackageEntity parentOrderPackage;

	public double totalItemPrice;
	public int totalItemCalories;

	public List<OrderMenuItemEntity> childOrderMenuItems;
	public OrderMenuItemEntity parentOrderMenuItem;

	public OrderMenuItemEntity() {
		this.quantity = 0;
		this.menuItem = null;
		this.orderFoodItems = new ArrayList<OrderFoodItemEntity>();
		this.childOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
	}

	/**
	 * The given list is stored without copying, so later changes to it show in this item's
	 * orderFoodItems. A null argument leaves orderFoodItems null.
	 */
	public OrderMenuItemEntity(MenuItemEntity menuItem, List<OrderFoodItemEntity> orderFoodItems, int quantity) {
		this.quantity = quantity;
		this.orderFoodItems = orderFoodItems;
		this.menuItem = menuItem;
		this.childOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
	}

	public OrderMenuItemEntity(int Z_PK, double itemPrice, int position, int quantity, int totalCalories, double totalPrice, MenuItemEntity menuItem, MenuItemVariantEntity menuItemVariant, OrderComboEntity orderCombo, OrderItemEntity orderItem, OrderComboEntity parentOrderCombo, OrderPackageEntity parentOrderPackage, String flags, int totalItemCalories, double totalItemPrice, OrderMenuItemEntity parentOrderMenuItem) {
		this.Z_PK = Z_PK;
		this.itemPrice = itemPrice;
		this.position = position;
		this.quantity = quantity;
		this.totalCalories = totalCalories;
		this.totalPrice = totalPrice;
		this.menuItem = menuItem;
		this.menuItemVariant = menuItemVariant;
		this.orderCombo = orderCombo;
		this.orderItem = orderItem;
		this.parentOrderCombo = parentOrderCombo;
		this.parentOrderPackage = parentOrderPackage;
		this.orderFoodItems = new ArrayList<OrderFoodItemEntity>();
		this.flags = flags;
		this.totalItemPrice = totalItemPrice;
		this.totalItemCalories = totalItemCalories;
		this.parentOrderMenuItem = parentOrderMenuItem;
		this.childOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
	}
	
	public OrderMenuItemEntity(OrderMenuItemEntity orderMenuItem) {
		reset(orderMenuItem, false);
	}

	public OrderMenuItemEntity(OrderMenuItemEntity orderMenuItem, boolean copyKeys) {
		reset(orderMenuItem, copyKeys);
	}

	@Override
	public Class<?> getDAO() {
		return OrderMenuItemDao.class;
	}
	
	/**
	 * This acts like reset(existing, false): this object's own Z_PK is left unchanged, and the
	 * copied combo, food items and children start with Z_PK 0.
	 */
	public void reset(OrderMenuItemEntity existingOrderMenuItem) {
		this.reset(existingOrderMenuItem, false);
	}

	/** copies the given item into this one; copyKeys also keeps the source's Z_PK values */
	public void reset(OrderMenuItemEntity existingOrderMenuItem, boolean copyKeys) { 
		if (copyKeys) { this.Z_PK = existingOrderMenuItem.Z_PK; }
		this.itemPrice = existingOrderMenuItem.itemPrice;
		this.position = existingOrderMenuItem.position;
		this.quantity = existingOrderMenuItem.quantity; 
		this.totalCalories = existingOrderMenuItem.totalCalories;
		this.totalPrice = existingOrderMenuItem.totalPrice;
		this.totalItemCalories = existingOrderMenuItem.totalItemCalories;
		this.totalItemPrice = existingOrderMenuItem.totalItemPrice; 
		this.menuItem = existingOrderMenuItem.menuItem;
		this.flags = existingOrderMenuItem.flags;
		
		this.menuItemVariant = null;
		if (null != existingOrderMenuItem.menuItemVariant) {
			this.menuItemVariant = existingOrderMenuItem.menuItemVariant;
		}
		
		this.orderCombo = existingOrderMenuItem.orderCombo;
		this.orderCombo = null;
		// The combo is deep-copied with no owner. With copyKeys, the combo's own Z_PK is restored,
		// but its bundled menu items keep 0 because OrderComboEntity's copy constructor copies
		// them without keys.
		if (null != existingOrderMenuItem.orderCombo) {
			this.orderCombo = new OrderComboEntity(existingOrderMenuItem.orderCombo);
			if (copyKeys) { this.orderCombo.Z_PK = existingOrderMenuItem.orderCombo.Z_PK; }
		}
		
		// All three parent links are cleared, which leaves it to the caller to attach this item.
		// parentOrderMenuItem is instead taken from the source.
		this.orderItem = null;
		this.parentOrderCombo = null;
		this.parentOrderPackage = null;
		this.orderFoodItems = new ArrayList<OrderFoodItemEntity>();
		
		if (null != existingOrderMenuItem.orderFoodItems) {
			for (OrderFoodItemEntity oldOrderFoodItem : existingOrderMenuItem.orderFoodItems) {
				OrderFoodItemEntity newOrderFoodItemEntity = new OrderFoodItemEntity(oldOrderFoodItem); 
				if (copyKeys) { newOrderFoodItemEntity.Z_PK = oldOrderFoodItem.Z_PK; }
				this.orderFoodItems.add(newOrderFoodItemEntity);
			}
		}
		
		this.parentOrderMenuItem = existingOrderMenuItem.parentOrderMenuItem;
		this.childOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
		
		if (null != existingOrderMenuItem.childOrderMenuItems) {
			// Each child is copied with copyKeys false, and only the direct child's Z_PK is
			// restored below. For example, with copyKeys true a child with Z_PK 12 keeps 12, but
			// its own child with Z_PK 15 gets 0.
			for (OrderMenuItemEntity org : existingOrderMenuItem.childOrderMenuItems) {
				OrderMenuItemEntity ndt = new OrderMenuItemEntity(org);
				// Each child's reset copied the source's parent link, so this line points every
				// copied child at this object.
				ndt.parentOrderMenuItem = this; 
				if (copyKeys) { ndt.Z_PK = org.Z_PK; }
				this.childOrderMenuItems.add(ndt);
			}
		}
		
	}

}
