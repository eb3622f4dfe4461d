/*
 * Holds one item of an order, which may be a favorite, with its names, instructions, position,
 * totals, modification time, store and parent order. Under it sit the item's order menu items and
 * order packages. doBasicInitialization supplies a fresh timestamp, empty lists and empty flags.
 * The copy constructor keeps Z_PK and the favorite links, drops the parent order, and deep-copies
 * the menu items and packages.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.OrderItemDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderItemEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String displayName;
	public String instructions;
	public boolean isFavorite;
	public String key;
	public String name;
	public int position;
	public Date timeModified;
	public int totalCalories;
	public double totalPrice;
	
	/**
	 * The copy constructor shares both favorite links by reference; it does not clone them.
	 */
	public OrderItemEntity favoriteClone;
	public OrderItemEntity favoriteSource;

	public OrderEntity order;
	public StoreEntity store;

	public List<OrderMenuItemEntity> orderMenuItems;
	public List<OrderPackageEntity> orderPackages;
	
	public String flags;

	public boolean isBumpedOrderItem;
	public String orderItemSender;

	
	public OrderItemEntity(int Z_PK, String displayName, String instructions, boolean isFavorite, String key, String name, int position, Date timeModified, int totalCalories, double totalPrice, 
			OrderItemEntity favoriteClone, OrderItemEntity favoriteSource, OrderEntity order, StoreEntity store, String flags,
			boolean isBumpedOrderItem, String orderItemSender) {
		this.Z_PK = Z_PK;
		this.displayName = displayName;
		this.instructions = instructions;
		this.isFavorite = isFavorite;
		this.key = key;
		this.name = name;
		this.position = position;
		this.timeModified = timeModified;
		this.totalCalories = totalCalories;
		this.totalPrice = totalPrice;
		this.favoriteClone = favoriteClone;
		this.favoriteSource = favoriteSource;
		this.order = order;
		this.store = store;
		this.orderMenuItems = new ArrayList<OrderMenuItemEntity>();
		this.orderPackages = new ArrayList<OrderPackageEntity>();
		this.flags = (null == flags) ? "" : flags;
		
		this.isBumpedOrderItem = isBumpedOrderItem;
		this.orderItemSender = orderItemSender;
	}

	public OrderItemEntity() {
		doBasicInitialization();
	} // end default constructor
	
	/** consolidate the basic init in one place */
	public void doBasicInitialization() {
		// Each call stamps the current time and replaces both lists. Calling it on an item that
		// already has contents discards its menu items and packages.
		this.timeModified = new Date(); 
		this.orderMenuItems = new ArrayList<OrderMenuItemEntity>();
		this.orderPackages = new ArrayList<OrderPackageEntity>();
		this.flags = "";
	}
	
	/**
	 * Copy constructor. The copy has no parent order; its order menu items and
	 * order packages are copied. A null source gives a basically initialized item.
	 */
	public OrderItemEntity(OrderItemEntity orderItem) {
		// A null source is accepted. The result gets the same defaults as the default constructor
		// instead of throwing.
		if (null == orderItem) {
			doBasicInitialization();
			return;
		}
		this.Z_PK = orderItem.Z_PK;
		this.displayName = orderItem.displayName;
		this.instructions = orderItem.instructions;
		this.isFavorite = orderItem.isFavorite;
		this.key = orderItem.key;
		this.name = orderItem.name;
		this.position = orderItem.position;
		this.timeModified = orderItem.timeModified;
		this.totalCalories = orderItem.totalCalories;
		this.totalPrice = orderItem.totalPrice;
		this.favoriteClone = orderItem.favoriteClone;
		this.favoriteSource = orderItem.favoriteSource;
		this.order = null;
		this.store = orderItem.store;
		this.orderMenuItems = orderItem.orderMenuItems;
		this.orderMenuItems = new ArrayList<OrderMenuItemEntity>();
		// As in the full constructor, a null flags value in the source becomes an empty string.
		this.flags = (null == orderItem.flags) ? "" : orderItem.flags;
		if (null != orderItem.orderMenuItems) {
			for (OrderMenuItemEntity oldOrderMenuItem : orderItem.orderMenuItems) {
				this.orderMenuItems.add(new OrderMenuItemEntity(oldOrderMenuItem));
			}
		}
		this.orderPackages = new ArrayList<OrderPackageEntity>();
		if (null != orderItem.orderPackages) {
			for (OrderPackageEntity oldOrderPackage : orderItem.orderPackages) {
				// Passing this makes each copied package belong to the new item, not to the source
				// item.
				this.orderPackages.add(new OrderPackageEntity(oldOrderPackage, this));
			}
		}
	}
	
	@Override
	public Class<?> getDAO() {
		return OrderItemDAO.class;
	}

}
