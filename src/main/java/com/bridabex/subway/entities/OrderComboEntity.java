/*
 * Represents a combo chosen within an order: its price, the combo definition, the order menu item
 * that owns it, and the order menu items bundled inside it. The copy constructor builds a combo
 * with Z_PK 0 and no owner. It shares the combo reference but copies each bundled item through
 * OrderMenuItemEntity's copy constructor, so those copies also start with Z_PK 0 and editing them
 * leaves the source untouched.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.OrderComboEntityDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderComboEntity extends com.bridabex.subway.entities.SubwayEntity implements Serializable {
	public int Z_PK;
	public double price;
	public ComboEntity combo;
	public List<OrderMenuItemEntity> comboOrderMenuItems;

	public OrderMenuItemEntity orderMenuItem;

	public OrderComboEntity(int Z_PK, double price, ComboEntity combo, OrderMenuItemEntity orderMenuItem) {
		this.Z_PK = Z_PK;
		this.price = price;
		this.combo = combo;
		this.orderMenuItem = orderMenuItem;
		this.comboOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
	}

	/**
	 * copy constructor. The copy has no Z_PK and no parent orderMenuItem;
	 * the combo's order menu items are copied as well.
	 */
	public OrderComboEntity(OrderComboEntity orderCombo) {
		this.Z_PK = 0;
		this.price = orderCombo.price;
		this.combo = orderCombo.combo;
		this.orderMenuItem = null;
		this.comboOrderMenuItems = new ArrayList<OrderMenuItemEntity>();
		if (null != orderCombo.comboOrderMenuItems) {
			for (OrderMenuItemEntity oldOrderMenuItem : orderCombo.comboOrderMenuItems) {
				this.comboOrderMenuItems.add(new OrderMenuItemEntity(oldOrderMenuItem));
			}
		}
	}

	public OrderComboEntity() {
	}

	@Override
	public Class<?> getDAO() {
		return OrderComboEntityDao.class;
	}

}
