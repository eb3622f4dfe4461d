/*
 * Describes one store and what ordering needs from it: address and coordinates, per-weekday
 * opening, ordering and delivery hours, and prep times. It also holds tax, delivery and cash or
 * credit limits, accepted payment options and drop-off settings. It sits in a
 * StoreItemCollectionEntity and owns lists of orders, settings, order items and drop-off
 * locations, which both constructors create empty. The full constructor copies the other
 * arguments, turns a null flags into "", and links favoriteStore back to this store. Saving goes
 * through StoreEntityDao.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.StoreEntityDao;

import java.util.ArrayList;
import java.util.List;

public class StoreEntity extends SubwayEntity implements java.io.Serializable
{
	/**
	 * Leaves scalars at Java defaults and references null, including storeItemCollectionEntity,
	 * exceptions, favoriteStore and latestDataCheckedOn, but gives the four lists and flags
	 * non-null starting values.
	 */
	public StoreEntity()
	{
		this.Z_PK = 0;
		this.orders = new ArrayList<OrderEntity>();
		this.settings = new ArrayList<SettingsEntity>();
		this.orderItems = new ArrayList<OrderItemEntity>();
		this.dropOffLocations = new ArrayList<StoreDropOffLocationEntity>();
		flags = "";
	}
	
	/**
	 * Arguments are positional and many share a type, such as the runs of seven int per-day values
	 * and the double limits, so a swapped argument still compiles. Each weekday group runs Fri,
	 * Mon, Sat, Sun, Thu, Tue, Wed, in alphabetical rather than calendar order.
	 */
	public StoreEntity(int primaryKey,
			String city,
			int closeFri,
			int closeMon,
			int closeSat,
			int closeSun,
			int closeThu,
			int closeTue,
			int closeWed,
			java.util.Date dataModifiedTime,
			boolean deliveryAvailable,
			int deliveryTime,
			int generalePrepTime,
			String key,
			double latitude,
			double longitude,
			String menuCode,
			String name,
			int openFri,
			int openMon,
			int openSat,
			int openSun,
			int openThu,
			int openTue,
			int openWed,
			String phoneNumber,
			int quantityPrepThreshold,
			int quantityPrepTime,
			int saleTaxMethod,
			double saleTaxRate,
			String state,
			String streetAddress,
			int timeInterval,
			String timeZoneName,
			String zipCode,
			StoreItemCollectionEntity storeItemCollectionEntity,
			boolean canDeliver,
			boolean cashOrders,
			double cashPickupDistance,
			double creditPickupDistance,
			double deliveryCharge,
			double deliveryDistance,
			double deliveryMaxCashOrder,
			double deliveryMinimum,
			double maxCashOrder,
			boolean onlineOrders,
			int orderEndFri,
			int orderEndMon,
			int orderEndSat,
			int orderEndSun,
			int orderEndThu,
			int orderEndTue,
			int orderEndWed,
			int orderStartFri,
			int orderStartMon,
			int orderStartSat,
			int orderStartSun,
			int orderStartThu,
			int orderStartTue,
			int orderStartWed,
			boolean creditOrders,
			boolean disabled,
			String startDate, 
			String endDate,
			String version, 
			boolean devOnly,
			String flags,
			java.util.Date updatedOn,
			StoreExceptionsEntity exceptions,
			String selectionAlert,
			boolean canDropOff,
			boolean dropOffApplyDeliveryCharge,
			boolean dropOffCashOrders,
			String creditCardsAccepted,
			int deliveryEndFri,
			int deliveryEndMon,
			int deliveryEndSat,
			int deliveryEndSun,
			int deliveryEndThu,
			int deliveryEndTue,
			int deliveryEndWed,
			int deliveryStartFri,
			int deliveryStartMon,
			int deliveryStartSat,
			int deliveryStartSun,
			int deliveryStartThu,
			int deliveryStartTue,
			int deliveryStartWed, 
			double creditMinAmount,
			FavoriteStoreEntity favoriteStore,
			boolean open24Hours,
			boolean isBreakfastAllDay,
			boolean isDriveThru,
			long latestDataCheckedOn,
			String latestData,
			String imageName,
			String sicPath,
			String sicKey,
			int tipsEnabled,
			boolean accountReceivableAccepted,
			boolean allowCCOrderForGuest,
			boolean payrollDeductionAccepted)
	{
		this.Z_PK = primaryKey;
		this.city = city;
		this.closeFri = closeFri;
		this.closeMon = closeMon;
		this.closeSat = closeSat;
		this.closeSun = closeSun;
		this.closeThu = closeThu;
		this.closeTue = closeTue;
		this.closeWed = closeWed;
		this.dataModifiedTime = dataModifiedTime;
		this.deliveryAvailable = deliveryAvailable;
		this.deliveryTime = deliveryTime;
		this.generalePrepTime = generalePrepTime;
		this.key = key;
		this.latitude = latitude;
		this.longitude = longitude;
		this.menuCode = menuCode;
		this.name = name;
		this.openFri = openFri;
		this.openMon = openMon;
		this.openSat = openSat;
		this.openSun = openSun;
		this.openThu = openThu;
		this.openTue = openTue;
		this.openWed = openWed;
		this.phoneNumber = phoneNumber;
		this.quantityPrepThreshold = quantityPrepThreshold;
		this.quantityPrepTime = quantityPrepTime;
		this.saleTaxMethod = saleTaxMethod;
		this.saleTaxRate = saleTaxRate;
		this.state = state;
		this.streetAddress = streetAddress;
		this.timeInterval = timeInterval;
		this.timeZoneName = timeZoneName;
		this.zipCode = zipCode;
		// These lists are never taken from arguments: a store built here has no orders, settings
		// or order items until they are added afterwards.
		this.orders = new ArrayList<OrderEntity>();
		this.settings = new ArrayList<SettingsEntity>();
		this.orderItems = new ArrayList<OrderItemEntity>();

		this.storeItemCollectionEntity = storeItemCollectionEntity;
		this.canDeliver = canDeliver;
		this.cashOrders = cashOrders;
		this.cashPickupDistance = cashPickupDistance;
		this.creditPickupDistance = creditPickupDistance;
		this.deliveryCharge = deliveryCharge;
		this.deliveryDistance = deliveryDistance;
		this.deliveryMaxCashOrder = deliveryMaxCashOrder;
		this.deliveryMinimum = deliveryMinimum;
		this.maxCashOrder = maxCashOrder;
		this.onlineOrders = onlineOrders;
		this.orderEndFri = orderEndFri;
		this.orderEndMon = orderEndMon;
		this.orderEndSat = orderEndSat;
		this.orderEndSun = orderEndSun;
		this.orderEndThu = orderEndThu;
		this.orderEndTue = orderEndTue;
		this.orderEndWed = orderEndWed;
		this.orderStartFri = orderStartFri;
		this.orderStartMon = orderStartMon;
		this.orderStartSat = orderStartSat;
		this.orderStartSun = orderStartSun;
		this.orderStartThu = orderStartThu;
		this.orderStartTue = orderStartTue;
		this.orderStartWed = orderStartWed;
		this.creditOrders = creditOrders;
		this.disabled = disabled;
		this.startDate = startDate;
		this.endDate = endDate;
		this.version = version;
		this.devOnly = devOnly;
		// Null flags become "", so flags from either constructor is non-null and string calls on
		// it need no null check.
		this.flags = flags == null? "" : flags;
		this.updatedOn = updatedOn;
		this.exceptions = exceptions;
		this.selectionAlert = selectionAlert;
		this.canDropOff = canDropOff;
		this.dropOffApplyDeliveryCharge = dropOffApplyDeliveryCharge;
		this.dropOffCashOrders = dropOffCashOrders;
		// Drop-off locations start empty too, so SettingsEntity.dropOffLocation can iterate them
		// before any are loaded and simply finds no match.
		dropOffLocations = new ArrayList<StoreDropOffLocationEntity>();
		this.creditCardsAccepted = creditCardsAccepted;
		this.deliveryEndFri = deliveryEndFri;
		this.deliveryEndMon = deliveryEndMon;
		this.deliveryEndSat = deliveryEndSat;
		this.deliveryEndSun = deliveryEndSun;
		this.deliveryEndThu = deliveryEndThu;
		this.deliveryEndTue = deliveryEndTue;
		this.deliveryEndWed = deliveryEndWed;
		this.deliveryStartFri = deliveryStartFri;
		this.deliveryStartMon = deliveryStartMon;
		this.deliveryStartSat = deliveryStartSat;
		this.deliveryStartSun = deliveryStartSun;
		this.deliveryStartThu = deliveryStartThu;
		this.deliveryStartTue = deliveryStartTue;
		this.deliveryStartWed = deliveryStartWed;
		this.creditMinAmount = creditMinAmount;
		this.favoriteStore = favoriteStore;
		// Keeps the two-way link, with the favorite record pointing back at this store. exceptions
		// gets no such link, so its store field stays as the caller set it.
		if ( favoriteStore != null ) {
			favoriteStore.store = this;
		}
		this.open24Hours = open24Hours;
		this.isBreakfastAllDay = isBreakfastAllDay;
		this.isDriveThru = isDriveThru;
		this.latestDataCheckedOn = latestDataCheckedOn;
		this.latestData = latestData;
		this.imageName = imageName;
		this.sicPath = sicPath;
		this.sicKey = sicKey;
		this.tipsEnabled = tipsEnabled;
		this.accountReceivableAccepted = accountReceivableAccepted;
		this.allowCCOrderForGuest = allowCCOrderForGuest;
		this.payrollDeductionAccepted = payrollDeductionAccepted;
	}

	@Override
	public Class<?> getDAO() { return StoreEntityDao.class; }

	public int Z_PK;

	public String city;

	public int closeFri;

	public int closeMon;

	public int closeSat;

	public int closeSun;

	public int closeThu;

	public int closeTue;

	public int closeWed;

	public java.util.Date dataModifiedTime;

	public boolean deliveryAvailable;

	public int deliveryTime;

	public int generalePrepTime;

	public String key;

	public double latitude;

	public double longitude;

	public String menuCode;

	public String name;

	public int openFri;

	public int openMon;

	public int openSat;

	public int openSun;

	public int openThu;

	public int openTue;

	public int openWed;

	public String phoneNumber;

	public int quantityPrepThreshold;

	public int quantityPrepTime;

	public int saleTaxMethod;

	public double saleTaxRate;

	public String state;

	public String streetAddress;

	public int timeInterval;

	public String timeZoneName;

	public String zipCode;

	public List<OrderEntity> orders;

	public List<SettingsEntity> settings;

	public List<OrderItemEntity> orderItems;

	/**
	 * Parent collection; setting it here does not add this store to that collection's stores list.
	 */
	public StoreItemCollectionEntity storeItemCollectionEntity;

	public boolean canDeliver;

	public boolean cashOrders;

	public double cashPickupDistance;

	public double creditPickupDistance;

	public double deliveryCharge;

	public double deliveryDistance;

	public double deliveryMaxCashOrder;

	public double deliveryMinimum;

	public double maxCashOrder;

	public boolean onlineOrders;

	public int orderEndFri;

	public int orderEndMon;

	public int orderEndSat;

	public int orderEndSun;

	public int orderEndThu;

	public int orderEndTue;

	public int orderEndWed;

	public int orderStartFri;

	public int orderStartMon;

	public int orderStartSat;

	public int orderStartSun;

	public int orderStartThu;

	public int orderStartTue;

	public int orderStartWed;

	public boolean creditOrders;

	public boolean disabled;
	
	public String startDate; 
	public String endDate;
	public String version; 
	public boolean devOnly;

	public String flags;
	
	public java.util.Date updatedOn;
	
	public StoreExceptionsEntity exceptions;
	
	public String selectionAlert;
	
	public boolean canDropOff;
	
	public boolean dropOffApplyDeliveryCharge;
	
	public boolean dropOffCashOrders;

	/**
	 * Searched by SettingsEntity.dropOffLocation through each location's key; when this list is
	 * empty, a saved drop-off choice is cleared there.
	 */
	public List<StoreDropOffLocationEntity> dropOffLocations;
	
	public String creditCardsAccepted;
	
	public int deliveryEndFri;

	public int deliveryEndMon;

	public int deliveryEndSat;

	public int deliveryEndSun;

	public int deliveryEndThu;

	public int deliveryEndTue;

	public int deliveryEndWed;

	public int deliveryStartFri;

	public int deliveryStartMon;

	public int deliveryStartSat;

	public int deliveryStartSun;

	public int deliveryStartThu;

	public int deliveryStartTue;

	public int deliveryStartWed;
	
	public double creditMinAmount;

	public FavoriteStoreEntity favoriteStore;
	
	public boolean open24Hours;
	
	public boolean isBreakfastAllDay;
	
	public boolean isDriveThru;

	/**
	 * Boxed Long, while the constructor parameter is a primitive long, so stores from the full
	 * constructor always have a value and stores from the no-argument constructor have null; code
	 * unboxing it must allow for that.
	 */
	public Long latestDataCheckedOn;
	
	public String latestData;
	
	public String imageName;

	public String sicPath;
	public String sicKey;
	
	public int tipsEnabled;
	
	public boolean accountReceivableAccepted;
	
	public boolean allowCCOrderForGuest;
	
	public boolean payrollDeductionAccepted;
}
