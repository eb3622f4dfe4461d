/*
 * Holds one order: its start, submit, pickup or delivery, and completion times, its money totals,
 * the server response fields, a coupons string, and its store and settings, plus lists of order
 * items and discounts. The full and no-argument constructors create fresh empty lists and give
 * flags a non-null value. The copy constructor shares both lists and every reference with the
 * source. getDAO names OrderEntityDao.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.OrderEntityDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public List<OrderItemEntity> orderItems;
	public List<OrderDiscountEntity> discounts;
	public Date completeTime;
	public String confirmationNumber;
	public String flags;
	public double grandTotal;
	public String key;
	public Date pickupDeliveryTime;
	public double salesTax;
	public Date startTime;
	public String status;
	public Date submitTime;
	public int totalCalories;
	public double totalPrice;
	public double deliveryCharge;
	public double discountTotal;
	public String serverMessage;
	public int serverStatusCode;

	public SettingsEntity settings;
	public StoreEntity store;
	public String coupons;
	public double tipTotal;
	
	/**
	 * Only the full and copy constructors set this flag; the no-argument constructor leaves it
	 * false.
	 */
	public boolean isPickupDeliveryTimeUserAssigned;
	

	public OrderEntity(int Z_PK, Date completeTime, String confirmationNumber, String flags, double grandTotal, String key, Date pickupDeliveryTime, double salesTax, Date startTime, String status, Date submitTime, int totalCalories, double totalPrice, SettingsEntity settings, StoreEntity store, double deliveryCharge, double discountTotal, String serverMessage, int serverStatusCode, String coupons, boolean isPickupDeliveryTimeUserAssigned, double tipTotal) {
		this.Z_PK = Z_PK;
		this.completeTime = completeTime;
		this.confirmationNumber = confirmationNumber;
		// A null flags argument becomes an empty string, so flags is non-null after this
		// constructor.
		this.flags = (null == flags) ? "" : flags;
		this.grandTotal = grandTotal;
		this.key = key;
		this.pickupDeliveryTime = pickupDeliveryTime;
		this.salesTax = salesTax;
		this.startTime = startTime;
		this.status = status;
		this.submitTime = submitTime;
		this.totalCalories = totalCalories;
		this.totalPrice = totalPrice;
		this.orderItems = new ArrayList<OrderItemEntity>();
		this.settings = settings;
		this.store = store;
		
		this.orderItems = new ArrayList<OrderItemEntity>(); 
		
		this.deliveryCharge = deliveryCharge;
		this.discountTotal = discountTotal;
		this.serverMessage = serverMessage;
		this.serverStatusCode = serverStatusCode;
		this.discounts = new ArrayList<OrderDiscountEntity>();
		this.coupons = coupons;
		
		this.isPickupDeliveryTimeUserAssigned = isPickupDeliveryTimeUserAssigned;
		
		this.tipTotal = tipTotal;
	}

	public OrderEntity() {
		this.orderItems = new ArrayList<OrderItemEntity>(); 
		this.discounts = new ArrayList<OrderDiscountEntity>();
		this.flags = "";
	}
	
	
	/**
	 * Shallow copy constructor; the lists are shared with the source order.
	 * 
	 * @param order
	 */
	public OrderEntity(OrderEntity order) {
		// Z_PK is kept. The copy constructors of OrderComboEntity, OrderFoodItemEntity and
		// OrderPackageEntity instead reset it to 0.
		this.Z_PK = order.Z_PK;
		this.completeTime = order.completeTime;
		this.confirmationNumber = order.confirmationNumber;
		// Unlike the full constructor, this copies flags as is, so a null value in the source
		// stays null in the copy.
		this.flags = order.flags;
		this.grandTotal = order.grandTotal;
		this.key = order.key;
		this.pickupDeliveryTime = order.pickupDeliveryTime;
		this.salesTax = order.salesTax;
		this.startTime = order.startTime;
		this.status = order.status;
		this.submitTime = order.submitTime;
		this.totalCalories = order.totalCalories;
		this.totalPrice = order.totalPrice;
		
		this.orderItems = order.orderItems;

		this.settings = order.settings;
		this.store = order.store;
		
		this.orderItems = order.orderItems;
		
		this.deliveryCharge = order.deliveryCharge;
		this.discountTotal = order.discountTotal;
		this.serverMessage = order.serverMessage;
		this.serverStatusCode = order.serverStatusCode;
		
		// Only the list reference is assigned, so adding or removing a discount or order item
		// through either object changes what the other one sees.
		this.discounts = order.discounts;
		this.coupons = order.coupons;
		
		this.isPickupDeliveryTimeUserAssigned = order.isPickupDeliveryTimeUserAssigned;
		this.tipTotal = order.tipTotal; 
	}
	
	@Override
	public Class<?> getDAO() {
		return OrderEntityDao.class;
	}

}
