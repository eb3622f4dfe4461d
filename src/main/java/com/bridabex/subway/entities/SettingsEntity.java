/*
 * Holds one customer's saved checkout choices: contact details, delivery address, payment details,
 * the chosen store and order, and app preferences. Its DAO class is SettingsDao. The shipping
 * method is kept as a string. The full constructor fills an empty one from the delivery flag, and
 * shippingMethodCode maps it to a ShippingMethod value, rewriting unknown text to "PickUp".
 * isDelivery, isDeliveryOrDropOff and isPickUp all go through that call. dropOffLocation resolves
 * dropOffLocationKey against the store's dropOffLocations and clears the selection when nothing
 * matches. shallowClone rebuilds an instance from every field declared here.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.ShippingMethod;
import com.bridabex.subway.dao.SettingsDao;
import com.bridabex.subway.utility.Logger;

public class SettingsEntity extends SubwayEntity implements java.io.Serializable
{
	public SettingsEntity(int primaryKey,
			String customerEmail,
			boolean customerEmailSubscribe,
			String customerFirstName,
			String customerLastName,
			String customerPhone,
			boolean customerTextMessageAllowed,
			boolean delivery,
			String deliveryApt,
			String deliveryCity,
			String deliveryState,
			String deliverySreet,
			String deliveryZip,
			String key,
			String paymentCardType,
			int paymentExpMonth,
			int paymentExpYear,
			String paymentMethod,
			boolean paymentRememberCard,
			String paymentSecurityCode,
			OrderEntity order,
			StoreEntity store,
			boolean serverUpdateNeeded,
			String deliveryInstructions,
			String dropOffLocationKey,
			int dropOffTime,
			String shippingMethod,
			String paymentCardStoreKeys,
			boolean isPaymentCardEncrypted)
	{
		this.Z_PK = primaryKey;
		this.customerEmail = customerEmail;
		this.customerEmailSubscribe = customerEmailSubscribe;
		this.customerFirstName = customerFirstName;
		this.customerLastName = customerLastName;
		this.customerPhone = customerPhone;
		this.customerTextMessageAllowed = customerTextMessageAllowed;
		this.delivery = delivery;
		this.deliveryApt = deliveryApt;
		this.deliveryCity = deliveryCity;
		this.deliveryState = deliveryState;
		this.deliverySreet = deliverySreet;
		this.deliveryZip = deliveryZip;
		this.key = key;
		this.paymentCardType = paymentCardType;
		this.paymentExpMonth = paymentExpMonth;
		this.paymentExpYear = paymentExpYear;
		this.paymentMethod = paymentMethod;
		this.paymentRememberCard = paymentRememberCard;
		this.paymentSecurityCode = paymentSecurityCode;
		this.order = order;
		this.store = store;
		this.serverUpdateNeeded = serverUpdateNeeded;
		this.deliveryInstructions = deliveryInstructions;
		this.dropOffLocationKey = dropOffLocationKey;
		this.dropOffTime = dropOffTime;
		this.shippingMethod = shippingMethod;
		// A null or empty shippingMethod is derived from the delivery flag: true gives "Delivery"
		// and false gives "PickUp". A non-empty value is kept as passed, even if
		// shippingMethodCode does not know it.
		if ( shippingMethod == null || shippingMethod.length() == 0 ) {
			this.shippingMethod = delivery? "Delivery" : "PickUp";
		}
		this.paymentCardStoreKeys = paymentCardStoreKeys;
		this.isPaymentCardEncrypted = isPaymentCardEncrypted;
	}
	
	/**
	 * Leaves every field at its Java default, so shippingMethod starts null and must be assigned
	 * before shippingMethodCode or any of the is methods is called.
	 */
	public SettingsEntity()
	{
		this.serverUpdateNeeded = false;
	}
	
	/**
	 * Goes through the full constructor, then assigns the seven fields it takes no parameter for;
	 * a field added to the class needs a line here too or the copy drops it. order and store are
	 * the same objects as in the source, so changes made through them show in both. A source with
	 * an empty shippingMethod gets the constructor's default in the copy.
	 */
	public static SettingsEntity shallowClone(SettingsEntity setting)
	{
		SettingsEntity ss = new SettingsEntity(setting.Z_PK,
				setting.customerEmail,
				setting.customerEmailSubscribe,
				setting.customerFirstName,
				setting.customerLastName,
				setting.customerPhone,
				setting.customerTextMessageAllowed,
				setting.delivery,
				setting.deliveryApt,
				setting.deliveryCity,
				setting.deliveryState,
				setting.deliverySreet,
				setting.deliveryZip,
				setting.key,
				setting.paymentCardType,
				setting.paymentExpMonth,
				setting.paymentExpYear,
				setting.paymentMethod,
				setting.paymentRememberCard,
				setting.paymentSecurityCode,
				setting.order,
				setting.store,
				setting.serverUpdateNeeded,
				setting.deliveryInstructions,
				setting.dropOffLocationKey,
				setting.dropOffTime,
				setting.shippingMethod,
				setting.paymentCardStoreKeys,
				setting.isPaymentCardEncrypted
				);
		ss.autoHelp = setting.autoHelp;
		ss.autoScroll = setting.autoScroll;
		ss.bump = setting.bump;
		ss.expressCheckout = setting.expressCheckout;
		ss.flags = setting.flags;
		ss.sounds = setting.sounds;
		ss.storeSourceForNewOrder = setting.storeSourceForNewOrder;
		
		return ss;
	}

	public int Z_PK;
	
	public String customerEmail;

	public boolean customerEmailSubscribe;

	public String customerFirstName;

	public String customerLastName;

	public String customerPhone;

	public boolean customerTextMessageAllowed;

	public boolean delivery;

	public String deliveryApt;

	public String deliveryCity;

	public String deliveryState;

	public String deliverySreet;

	public String deliveryZip;

	public String key;

	public String paymentCardType;

	public int paymentExpMonth;

	public int paymentExpYear;

	public String paymentMethod;

	public boolean paymentRememberCard;

	public String paymentSecurityCode;

	public OrderEntity order;
	
	public StoreEntity store;

	public boolean serverUpdateNeeded;

	public String deliveryInstructions;

	public String dropOffLocationKey;


	public int dropOffTime;

	public String shippingMethod;
	
	/**
	 * Uses exact, case-sensitive equals, so "delivery" or "Pickup" fall to the last branch;
	 * shippingMethod must be non-null or equals throws NullPointerException.
	 */
	public ShippingMethod shippingMethodCode()
	{
		if ( shippingMethod.equals("Delivery") ) {
			return ShippingMethod.SWShippingMethodDelivery;
		} else if ( shippingMethod.equals("DropOff") ) {
			return ShippingMethod.SWShippingMethodDropOff;
		} else if ( shippingMethod.equals("PickUp") ) {
			return ShippingMethod.SWShippingMethodPickUp;
		} else {
			// This call mutates the entity: afterwards shippingMethod reads "PickUp", and any
			// later read or save sees that value.
			shippingMethod = "PickUp"; 					// must fix this, bad data
			return ShippingMethod.SWShippingMethodPickUp;
		}
	}
	
	public boolean isDelivery()
	{
		return shippingMethodCode() == ShippingMethod.SWShippingMethodDelivery;
	}
	
	/**
	 * DropOff counts here alongside Delivery; for "DropOff" isDelivery gives false while this
	 * gives true.
	 */
	public boolean isDeliveryOrDropOff()
	{
		ShippingMethod m = shippingMethodCode();
		return (m == ShippingMethod.SWShippingMethodDelivery) || (m == ShippingMethod.SWShippingMethodDropOff);
	}
	
	public boolean isPickUp()
	{
		return shippingMethodCode() == ShippingMethod.SWShippingMethodPickUp;
	}
	
	public String paymentCardStoreKeys;

	public boolean isPaymentCardEncrypted;

	public boolean autoHelp;

	public boolean autoScroll;

	public boolean bump;

	public boolean expressCheckout;

	// "$v1" marks settings whose legacy preferences were already migrated
	public String flags;

	public boolean sounds;

	public int storeSourceForNewOrder;
	
	@Override
	public Class<?> getDAO() { return SettingsDao.class; }
	
	// clears the stored drop-off selection when the store has no location with that key
	public StoreDropOffLocationEntity dropOffLocation()
	{
		Logger.logVerbose(String.format("dropOffLocationKey: %s", dropOffLocationKey));
		StoreDropOffLocationEntity res = null;
		// A null or empty key returns null at once and leaves dropOffTime as it is; only a
		// non-empty key that fails to match clears state.
		if ( (dropOffLocationKey != null) && (dropOffLocationKey.length() != 0) ) {
			if ( store != null ) {
				// Linear scan that stops at the first location whose key equals the stored one.
				// store.dropOffLocations must be non-null, which both StoreEntity constructors
				// ensure, and each loc.key must be non-null since equals is called on it.
				for ( StoreDropOffLocationEntity loc : store.dropOffLocations ) {
					Logger.logVerbose(String.format("loc.key: %s", loc.key));
					if ( loc.key.equals(dropOffLocationKey) ) {
						res = loc;
						break;
					}
				}
			}
			// Reached with no match or with no store. For example, key "A" against locations "B"
			// and "C" resets the key to "" and dropOffTime to -1, so the next call returns null
			// from the empty-key check.
			if ( res == null ) {
				dropOffLocationKey = "";
				dropOffTime = -1;
			}
		}
		return res;
	}
}
