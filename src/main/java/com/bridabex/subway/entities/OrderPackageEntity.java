/*
 * Groups order menu items under a named package that belongs to one order item. The copy
 * constructor takes the new owner as an argument, resets Z_PK to 0, and copies each package menu
 * item through OrderMenuItemEntity's copy constructor, so those copies also start with Z_PK 0.
 * OrderItemEntity's copy constructor calls it with the new item as owner. The empty constructor
 * leaves packageOrderMenuItems null.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.OrderPackageDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderPackageEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String packageName;
	
	public OrderItemEntity orderItem;
	public List<OrderMenuItemEntity> packageOrderMenuItems;

	public OrderPackageEntity(int Z_PK, String packageName, OrderItemEntity orderItem) {
		this.Z_PK = Z_PK;
		this.packageName = packageName;
		this.orderItem = orderItem;
		this.packageOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
	}

	/**
	 * Copies the given package, without its Z_PK, under the given order item.
	 * 
	 * @param orderPackage
	 * @param orderItem
	 */
	public OrderPackageEntity(OrderPackageEntity orderPackage, OrderItemEntity orderItem) {
		this.Z_PK = 0;
		this.packageName = orderPackage.packageName;
		this.orderItem = orderItem;
		this.packageOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
		if (null != orderPackage.packageOrderMenuItems) {
			for (OrderMenuItemEntity oldOrderMenuItem : orderPackage.packageOrderMenuItems) {
				this.packageOrderMenuItems.add(new OrderMenuItemEntity(oldOrderMenuItem));
			}
		}
	}

	public OrderPackageEntity() {
	}

	@Override
	public Class<?> getDAO() {
		return OrderPackageDao.class;
	}

}
