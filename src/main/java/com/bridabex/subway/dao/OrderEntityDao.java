/*
 * Stores and loads orders in the ZOrderEntity SQLite table, mapping each row to an OrderEntity by
 * fixed column positions. save picks insert or update by whether Z_PK is still 0 and wraps the
 * call in a transaction; both then point every order item back at its parent and pass it to
 * OrderItemDAO. Reads come at several depths: a bare row (getOrderRef, getAll), a row joined with
 * its items (getOrder, getFullOrder), slim history entries (getThinPastOrders), and predicate
 * queries that load items in a second step. deleteOrders clears dependent tables bottom-up in one
 * transaction before removing the orders. The database handle is fetched once in the constructor
 * and used by every method.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderEntityDao extends BaseDao{
	
	/**
	 * Used by the inserts, updates and most queries here; the SQL strings in getThinPastOrders and
	 * deleteOrders name ZOrderEntity directly, so renaming the table means changing those too.
	 */
	private String tableName = "ZOrderEntity";
	/**
	 * Obtained once from the application's data manager, so all DAOs that do the same share one
	 * connection and its transaction state.
	 */
	private SQLiteDatabase database;
	/**
	 * Position matters: every reader maps getInt(0) through getDouble(21) by index, so 13 is
	 * Zsettings, 14 Zstore and 20 the pickup-time flag read as a boolean. The join readers select
	 * O.*, OI.* and read item columns from index 22, which only lines up if the table holds
	 * exactly these 22 columns in this order.
	 */
	private static final String[] columns = new String[] { "Z_PK","ZcompleteTime",
		"ZconfirmationNumber", "Zflags","ZgrandTotal","Zkey","ZpickupDeliveryTime",
		"ZsalesTax","ZstartTime","Zstatus","ZsubmitTime","ZtotalCalories","ZtotalPrice",
		"Zsettings","Zstore","ZdeliveryCharge","ZdiscountTotal","ZserverMessage",
		"ZserverStatusCode","Zcoupons","ZisPickupDeliveryTimeUserAssigned","ZtipTotal",
		};

	
	/**
	 * Takes the shared database at construction, so the data manager must be ready before any
	 * OrderEntityDao is built.
	 */
	public OrderEntityDao()
	{
		database=SubwayApplication.getDataManager().getDatabase();
	}
	
	/**
	 * When debuggable, a "CURRENT" order must carry a store and its item collection or an
	 * AssertionError is thrown; pType.key must then be non-null. The order row and every item save
	 * run in one transaction, so an exception from insert, update or any OrderItemDAO.save rolls
	 * all of them back.
	 */
	public final void save(OrderEntity pType)
	{
		if ((SubwayApplication.debuggable) && (pType.key.equals("CURRENT")))
		{
			if (pType.store == null)
				throw new AssertionError("When storing an order, store must be assigned.");
			
			if (pType.store.storeItemCollectionEntity == null)
				throw new AssertionError("When storing an order, store item collection must be assigned.");
			
		}
		
		database.beginTransaction();
		
		try{
			// Z_PK 0 marks an entity that has never been written; insert sets it to the new row
			// id, so a second save of the same object updates.
			if(pType.Z_PK==0)
            {
                insert(pType);
            } else
            {
                update(pType);
            }
			
			// endTransaction in the finally block commits only if this line was reached; an
			// exception skips it and the work is rolled back.
			database.setTransactionSuccessful();
		}finally
		{
			database.endTransaction();
		}
	}
	
	/**
	 * Opens no transaction of its own; called directly, the row and its items are written as
	 * separate statements, and a failing item save leaves the order row in place.
	 */
	public final void insert(OrderEntity pType)
	{
		if ((SubwayApplication.debuggable) && (pType.key.equals("CURRENT")))
		{
			if (pType.store == null)
				throw new AssertionError("When storing an order, store must be assigned.");
			
			if (pType.store.storeItemCollectionEntity == null)
				throw new AssertionError("When storing an order, store item collection must be assigned.");
			
		}
		
		
		ContentValues cv = new ContentValues();
		// A null key leaves the id to the database; insertOrThrow returns the new row id, stored
		// back into the entity below.
		cv.putNull("Z_PK");
		// Each time column is only written when non-null and not equal to an empty string;
		// otherwise the column is left out of the insert.
		if (pType.completeTime != null && !pType.completeTime.equals("")) 
			cv.put("ZcompleteTime",DateUtils.formatIso8601(pType.completeTime));
		cv.put("ZconfirmationNumber",pType.confirmationNumber);
		cv.put("Zflags",pType.flags);
		cv.put("ZgrandTotal", pType.grandTotal);
		cv.put("Zkey",pType.key);
		
		if ((pType.pickupDeliveryTime != null) && !(pType.pickupDeliveryTime.equals("")))
			cv.put("ZpickupDeliveryTime", DateUtils.formatIso8601(pType.pickupDeliveryTime));
		
		cv.put("ZsalesTax",pType.salesTax);
		if (pType.startTime != null && !pType.startTime.equals(""))
			cv.put("ZstartTime",DateUtils.formatIso8601(pType.startTime));
		cv.put("Zstatus",pType.status);

		if (pType.submitTime != null && !pType.submitTime.equals(""))
		cv.put("ZsubmitTime",DateUtils.formatIso8601(pType.submitTime));
		cv.put("ZtotalCalories",pType.totalCalories);
		cv.put("ZtotalPrice", pType.totalPrice);
		// Related entities are stored as their Z_PK; a missing settings or store becomes SQL NULL.
		cv.put("Zsettings", pType.settings != null ? pType.settings.Z_PK : null);
		cv.put("Zstore", pType.store != null ? pType.store.Z_PK : null);

		cv.put("ZdeliveryCharge",pType.deliveryCharge);
		cv.put("ZdiscountTotal", pType.discountTotal);
		cv.put("ZserverMessage",pType.serverMessage);
		cv.put("ZserverStatusCode",pType.serverStatusCode);
		cv.put("Zcoupons",pType.coupons);
		cv.put("ZisPickupDeliveryTimeUserAssigned",pType.isPickupDeliveryTimeUserAssigned);
		cv.put("ZtipTotal",pType.tipTotal);
		// The new id is set before the items are saved so that each item's order reference carries
		// the real key; insertOrThrow throws on failure instead of returning -1.
		pType.Z_PK = (int)database.insertOrThrow(tableName,null, cv);

		OrderItemDAO oDao = new OrderItemDAO();
		// orderItems must be non-null; each item gets its back-pointer set before
		// OrderItemDAO.save sees it.
		for(OrderItemEntity oi: pType.orderItems)
		{
			oi.order = pType;
			oDao.save(oi);
		}
		
	}

	/**
	 * Writes every column of the row whose Z_PK matches. Time fields that are null or empty are
	 * left out of the values, so their stored values stay as they were.
	 */
	public final void update(OrderEntity pType)
	{
		if ((SubwayApplication.debuggable) && (pType.key.equals("CURRENT")))
		{
			if (pType.store == null)
				throw new AssertionError("When storing an order, store must be assigned.");
			
			if (pType.store.storeItemCollectionEntity == null)
				throw new AssertionError("When storing an order, store item collection must be assigned.");
			
		}
		
		
		ContentValues cv = new ContentValues();
		cv.put("Z_PK",pType.Z_PK);
		if (pType.completeTime != null && !pType.completeTime.equals("")) 
			cv.put("ZcompleteTime",DateUtils.formatIso8601(pType.completeTime));
		cv.put("ZconfirmationNumber",pType.confirmationNumber);
		cv.put("Zflags",pType.flags);
		cv.put("ZgrandTotal", pType.grandTotal);
		cv.put("Zkey",pType.key);
		
		if ((pType.pickupDeliveryTime != null) && !(pType.pickupDeliveryTime.equals("")))
			cv.put("ZpickupDeliveryTime", DateUtils.formatIso8601(pType.pickupDeliveryTime));
		
		cv.put("ZsalesTax",pType.salesTax);
		if (pType.startTime != null && !pType.startTime.equals(""))
			cv.put("ZstartTime",DateUtils.formatIso8601(pType.startTime));
		cv.put("Zstatus",pType.status);

		if (pType.submitTime != null && !pType.submitTime.equals(""))
		cv.put("ZsubmitTime",DateUtils.formatIso8601(pType.submitTime));
		cv.put("ZtotalCalories",pType.totalCalories);
		cv.put("ZtotalPrice", pType.totalPrice);
		cv.put("Zsettings", pType.settings != null ? pType.settings.Z_PK : null);
		cv.put("Zstore", pType.store != null ? pType.store.Z_PK : null);
		
		cv.put("ZdeliveryCharge",pType.deliveryCharge);
		cv.put("ZdiscountTotal", pType.discountTotal);
		cv.put("ZserverMessage",pType.serverMessage);
		cv.put("ZserverStatusCode",pType.serverStatusCode);
		cv.put("Zcoupons",pType.coupons);
		cv.put("ZisPickupDeliveryTimeUserAssigned",pType.isPickupDeliveryTimeUserAssigned);
		cv.put("ZtipTotal",pType.tipTotal);
		
		// Any failure is logged with the entity and rethrown unchecked, so a caller's transaction,
		// such as the one in save, ends without commit.
		try {
			String id = String.valueOf(pType.Z_PK);
	        String where = "Z_PK = ?";
	        // The count of affected rows is not checked; a Z_PK with no stored row updates nothing
	        // and the items are still saved.
	        database.update(tableName,cv, where,new String[]{id});
		} catch(Exception e) {
			Logger.logError("Error calling OrderEntityDAO.update Method params: " + Arrays.toString(new Object[]{pType}), e);
			throw new RuntimeException(e);
		}
		
		// Items are saved after the order row so each one references an order that already exists.
		OrderItemDAO oDao = new OrderItemDAO();
		for(OrderItemEntity oi: pType.orderItems)
		{
			oi.order = pType;
			oDao.save(oi);
		}
	}
	
	/**
	 * Deletes the order row and then each item held in pType.orderItems, all in one transaction;
	 * items stored for the order but missing from the in-memory list are not deleted here.
	 */
	public final void delete(OrderEntity pType)
	{
		database.beginTransaction();
		try{
			String id = String.valueOf(pType.Z_PK);
	        String where = "Z_PK = ?";
	        database.delete(tableName, where,new String[]{id});
	        
	        OrderItemDAO oDao = new OrderItemDAO();
	        
	        for(OrderItemEntity oi: pType.orderItems)
	        {
	        	oDao.delete(oi);
	        }
	        
	        database.setTransactionSuccessful();
		} finally{
			database.endTransaction();
		}
	}

	/**
	 * Joins the order with its items in one query, ordered by Zposition, and builds the order from
	 * the first row and one item per row. The inner join means an order with no item rows returns
	 * null. On an exception the order built so far, possibly null or with some items, is returned
	 * after logging.
	 */
	public final OrderEntity getOrder(int autoId){
		OrderItemDAO iDAO = new OrderItemDAO();
		StoreEntityDao sDao = new StoreEntityDao();
		SettingsDao setDao = new SettingsDao();
		OrderDiscountEntityDao odDao = new OrderDiscountEntityDao();
		Cursor cursor = null;
		OrderEntity orderEntity = null;
		try {
			String id = String.valueOf(autoId);
	        String query="Select O.*, OI.* From " + tableName + " O Join ZOrderItemEntity OI On O.Z_PK = OI.Zorder Where O.Z_PK = ? Order by OI.Zposition ";

			cursor = database.rawQuery(query, new String[]{id});
			
			int cnt = cursor.getCount();
			
			if (cnt > 0)
			{

				cursor.moveToFirst();
				
				// All joined rows repeat the same order columns, so the store is loaded once and
				// shared by the order and every item.
				StoreEntity store = sDao.findById(cursor.getInt(14));
				
				orderEntity = new OrderEntity(
						cursor.getInt(0),
						DateUtils.parseIso8601DateTime(cursor.getString(1)),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getDouble(4),
						cursor.getString(5),
						DateUtils.parseIso8601DateTime(cursor.getString(6)),
						cursor.getDouble(7),
						DateUtils.parseIso8601DateTime(cursor.getString(8)),
						cursor.getString(9),
						DateUtils.parseIso8601DateTime(cursor.getString(10)),
						cursor.getInt(11),
						cursor.getDouble(12),
						setDao.findByPk(cursor.getInt(13)),
						store,
						cursor.getDouble(15),
						cursor.getDouble(16),
						cursor.getString(17),
						cursor.getInt(18),
						cursor.getString(19),
						cursor.getInt(20)>0,
						cursor.getDouble(21)
						);
				
				//get the order items
				for(int i=0; i<cnt; i++)
				{
					// Item columns start at 22 after the 22 order columns. Positions 34 and 35 are
					// not read; the order and store built above are passed in their place, and 32
					// and 33 are resolved through OrderItemDAO.findById.
					OrderItemEntity oie = new  OrderItemEntity(
							cursor.getInt(22),
							cursor.getString(23),
							cursor.getString(24),
							cursor.getInt(25)>0,
							cursor.getString(26),
							cursor.getString(27),
							cursor.getInt(28),
							DateUtils.parseIso8601DateTime(cursor.getString(29)),
							cursor.getInt(30),
							cursor.getDouble(31),
							iDAO.findById(cursor.getInt(32)),
							iDAO.findById(cursor.getInt(33)),
							orderEntity,
							store,
							cursor.getString(36),
							cursor.getInt(37)>0,
							cursor.getString(38)
							);
						// Rows are walked in Zposition order, so orderItems ends up in that order.
						orderEntity.orderItems.add(oie);
					cursor.moveToNext();
				}

				// Discounts are loaded only after the order is fully built, since they are looked
				// up by the order entity.
				orderEntity.discounts = odDao.getDiscountsForOrder(orderEntity);

			}
			return orderEntity;
		} catch(Exception e) {
			Logger.logError("Error calling OrderEntityDAO.get Method params: " + Arrays.toString(new Object[]{Integer.valueOf(autoId)}), e);
			return orderEntity;
		} finally {
			Utilities.getInstance();
			// Runs on every path, including the returns inside try and catch, so the cursor is
			// always closed.
			Utilities.closeCursor(cursor);
		}
	}

	/*
	 * Returns an order without its items.
	 */
	public final OrderEntity getOrderRef(int autoId)
	{
		// Reads one order row by primary key and resolves settings and store, leaving orderItems
		// as the constructor sets it. Returns null when no row matches or the read fails.
		Cursor cursor = null;
		StoreEntityDao sDao = new StoreEntityDao();
		SettingsDao setDao = new SettingsDao();
		OrderEntity orderEntity = null;
		
		try {
			String id = String.valueOf(autoId);
	        String where = "Z_PK = ?";
	        
	        // A distinct query on the fixed columns array, so the index mapping below follows that
	        // array's order.
	        cursor = database.query(true, tableName, columns, where, new String[]{id}, null, null, null, null);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst(); //get the first one of the bunch

				orderEntity = new OrderEntity(
						cursor.getInt(0),
						DateUtils.parseIso8601DateTime(cursor.getString(1)),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getDouble(4),
						cursor.getString(5),
						DateUtils.parseIso8601DateTime(cursor.getString(6)),
						cursor.getDouble(7),
						DateUtils.parseIso8601DateTime(cursor.getString(8)),
						cursor.getString(9),
						DateUtils.parseIso8601DateTime(cursor.getString(10)),
						cursor.getInt(11),
						cursor.getDouble(12),
						setDao.findByPk(cursor.getInt(13)),
						sDao.findById(cursor.getInt(14)),
						cursor.getDouble(15),
						cursor.getDouble(16),
						cursor.getString(17),
						cursor.getInt(18),
						cursor.getString(19),
						cursor.getInt(20)>0,
						cursor.getDouble(21)
						);
				
			}
			
			
			return orderEntity;
		} catch(Exception e) {
			Logger.logError("Error calling OrderEntityDAO.getref Method params: " + Arrays.toString(new Object[]{Integer.valueOf(autoId)}), e);
			return orderEntity;
		} finally {
			Utilities.getInstance();
			Utilities.closeCursor(cursor);
		}
	}
	
	/*
	 * Returns an order including its items, order menu items and order packages.
	 */
	public final OrderEntity getFullOrder(int autoId){
		// Like getOrder, but items come newest-modified first and each gets its menu items and
		// packages loaded, at the cost of two extra lookups per item. Returns null when no item
		// row joins the order; on an exception the partly built order is returned after logging.
		OrderItemDAO iDAO = new OrderItemDAO();
		StoreEntityDao sDao = new StoreEntityDao();
		SettingsDao setDao = new SettingsDao();
		OrderMenuItemDao omDao = new OrderMenuItemDao();
		OrderPackageDao opDao = new OrderPackageDao();
		Cursor cursor = null;
		OrderEntity oe = null;
		try {
			String id = String.valueOf(autoId);
	        String query="Select O.*, OI.* From " + tableName + " O Join ZOrderItemEntity OI On O.Z_PK = OI.Zorder Where O.Z_PK = ? Order by OI.ZtimeModified desc ";

			cursor = database.rawQuery(query, new String[]{id});
			
			int cnt = cursor.getCount();
			
			if (cnt > 0)
			{

				cursor.moveToFirst();
				
				// Starts at 0 so the first row always builds the order. For rows with order keys
				// 7, 7, 7 the order is built at row 0 and rows 1 and 2 only add items.
				int lastOrderId = 0;
				for(int i=0; i<cnt;i++){
					// Looked up again for every row, and the item on that row receives this
					// instance.
					StoreEntity se = sDao.findById(cursor.getInt(14));
					if(cursor.getInt(0) != lastOrderId){
						oe =
								new OrderEntity(
								cursor.getInt(0),
								DateUtils.parseIso8601DateTime(cursor.getString(1)),
								cursor.getString(2),
								cursor.getString(3),
								cursor.getDouble(4),
								cursor.getString(5),
								DateUtils.parseIso8601DateTime(cursor.getString(6)),
								cursor.getDouble(7),
								DateUtils.parseIso8601DateTime(cursor.getString(8)),
								cursor.getString(9),
								DateUtils.parseIso8601DateTime(cursor.getString(10)),
								cursor.getInt(11),
								cursor.getDouble(12),
								setDao.findByPk(cursor.getInt(13)),
								se,
								cursor.getDouble(15),
								cursor.getDouble(16),
								cursor.getString(17),
								cursor.getInt(18),
								cursor.getString(19),
								cursor.getInt(20)>0,
								cursor.getDouble(21)
						);
						// Remembered so later rows of the same order append items instead of
						// building a new order.
						lastOrderId = oe.Z_PK;
					}
					
					if(oe != null){
						OrderItemEntity oie = new  OrderItemEntity(
								cursor.getInt(22),
								cursor.getString(23),
								cursor.getString(24),
								cursor.getInt(25)>0,
								cursor.getString(26),
								cursor.getString(27),
								cursor.getInt(28),
								DateUtils.parseIso8601DateTime(cursor.getString(29)),
								cursor.getInt(30),
								cursor.getDouble(31),
								iDAO.findById(cursor.getInt(32)),
								iDAO.findById(cursor.getInt(33)),
								oe,
								se,
								cursor.getString(36),
								cursor.getInt(37)>0,
								cursor.getString(38)
								);
						// Each lookup takes the freshly built item, so its key from column 22 must
						// already be set.
						oie.orderMenuItems = omDao.findByOrderItem(oie);
						oie.orderPackages = opDao.findByOrderItem(oie);
						
						oe.orderItems.add(oie);
					}
					cursor.moveToNext();
				}

				
			}

		} catch(Exception e) {
			Logger.logError("Error calling OrderEntityDAO.getFullOrder Method params: " + Arrays.toString(new Object[]{}), e);
		} finally {
			Utilities.getInstance();
			Utilities.closeCursor(cursor);
		}
		// Returned after the finally block, so the cursor is closed before the caller sees the
		// result.
		return oe;
		
	}
	/**
	 * Orders whose key is anything but "CURRENT", each with items loaded. A row with a NULL key is
	 * excluded too, because a comparison with NULL is not true in SQL.
	 */
	public final List<OrderEntity> getPastOrders()
	{
		return fetchWithPredicate("Zkey <> ?", new String[] {"CURRENT"});
		
	}

	/*
	 * Kept small returns the store name, order items, completed date, 
	 */
	public final ArrayList<OrderEntity> getThinPastOrders(){
		// Builds light entities for a history list: id, times, confirmation number, status, grand
		// total, a store holding only id and name, and items holding only id and display name.
		// Inner joins drop orders that lack items or a matching store row; rows are ordered by
		// completion time, newest first.
		ArrayList<OrderEntity> orders = new ArrayList<OrderEntity>();
		Cursor cursor = null;
		try {
			String rawQuery = "Select O.Z_PK, O.ZcompleteTime, O.ZconfirmationNumber, O.ZstartTime, O.Zstatus, O.ZgrandTotal, O.Zstore," +
					" OI.Z_PK, OI.ZdisplayName, STO.Zname From " + tableName + " O Join ZOrderItemEntity OI On O.Z_PK = OI.Zorder " +
					"Join ZStoreEntity STO On O.Zstore = STO.Z_PK Where O.Zkey <> 'CURRENT' Order by O.Zcompletetime desc";
			
			cursor = database.rawQuery(rawQuery, null);
			
			int cnt = cursor.getCount();
			
			OrderEntity innerOrder = null;
			int orderPK = 0;
			
			if (cnt > 0)
			{

				cursor.moveToFirst();
				
				// Consecutive rows with the same order key are folded into one entity. For order
				// keys 12, 12, 9 the loop makes two orders, the first with two items.
				for (int position = 0; position < cnt; position++) 
				{
					// A new store is built on every row, but only the one from an order's first
					// row is attached to it.
					StoreEntity se = new StoreEntity();
					se.Z_PK = cursor.getInt(6);
					se.name = cursor.getString(9);
					
					// orderPK starts at 0, so the first row always starts a new order.
					if(cursor.getInt(0) != orderPK){
						innerOrder = new OrderEntity();
						innerOrder.Z_PK = cursor.getInt(0);
						innerOrder.completeTime = DateUtils.parseIso8601DateTime(cursor.getString(1));
						innerOrder.confirmationNumber = cursor.getString(2);
						innerOrder.startTime = DateUtils.parseIso8601DateTime(cursor.getString(3));
						innerOrder.status = cursor.getString(4);
						innerOrder.grandTotal= cursor.getDouble(5);
						
						innerOrder.store = se;
						orders.add(innerOrder);
						
						orderPK =innerOrder.Z_PK;
					}
					
					// Every row adds one item to the order most recently started.
					if(innerOrder != null){
						OrderItemEntity item = new OrderItemEntity();
						item.Z_PK = cursor.getInt(7);
						item.displayName = cursor.getString(8);
						innerOrder.orderItems.add(item);
					}
					
					cursor.moveToNext();	
				}
				
			}

		} catch(Exception e) {
			Logger.logError("Error calling OrderEntityDAO.getThinPastOrders Method params: " + Arrays.toString(new Object[]{}), e);
		} finally {
			Utilities.getInstance();
			Utilities.closeCursor(cursor);
		}
		// Returns an empty list when nothing matches or on error, never null; on a mid-loop error
		// the orders read so far are kept.
		return orders;
	}
	
	
	
	/**
	 * Loads the first order row whose key matches and then its items through
	 * OrderItemDAO.findByOrder. Returns null when nothing matches or the read fails.
	 */
	public final OrderEntity getOrderByKey(String key)
	{
		
		Cursor cursor = null;
		StoreEntityDao sDao = new StoreEntityDao();
		SettingsDao setDao = new SettingsDao();
		OrderItemDAO oiDao = new OrderItemDAO();
		OrderEntity orderEntity = null;
		
		try {
			
	        String where = "Zkey = ?";
	        
	        cursor = database.query(true, tableName, columns, where, new String[]{key}, null, null, null, null);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst(); //get the first one of the bunch
				orderEntity = new OrderEntity(
						cursor.getInt(0),
						DateUtils.parseIso8601DateTime(cursor.getString(1)),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getDouble(4),
						cursor.getString(5),
						DateUtils.parseIso8601DateTime(cursor.getString(6)),
						cursor.getDouble(7),
						DateUtils.parseIso8601DateTime(cursor.getString(8)),
						cursor.getString(9),
						DateUtils.parseIso8601DateTime(cursor.getString(10)),
						cursor.getInt(11),
						cursor.getDouble(12),
						setDao.findByPk(cursor.getInt(13)),
						sDao.findById(cursor.getInt(14)),
						cursor.getDouble(15),
						cursor.getDouble(16),
						cursor.getString(17),
						cursor.getInt(18),
						cursor.getString(19),
						cursor.getInt(20)>0,
						cursor.getDouble(21)
						);
				
				orderEntity.orderItems = oiDao.findByOrder(orderEntity);
				
			}
			return orderEntity;
		} catch(Exception e) {
			Logger.logError("Error calling OrderEntityDAO.get Method params: " + Arrays.toString(new Object[]{key}), e);
			return orderEntity;
		} finally {
			Utilities.getInstance();
			Utilities.closeCursor(cursor);
		}
	
	}

	/**
	 * where may hold ? placeholders filled from args. Every matching row becomes an order with
	 * items loaded by a separate query, so cost grows with the number of orders.
	 */
	private List<OrderEntity> fetchWithPredicate(String where, String[] args)
	{
		

		List<OrderEntity> orderList = new ArrayList<OrderEntity>();
		Cursor cursor = null;
		StoreEntityDao sDao = new StoreEntityDao();
		SettingsDao setDao = new SettingsDao();
		OrderItemDAO oiDao = new OrderItemDAO();
		OrderEntity orderEntity = null;
		
		try {

	        cursor = database.query(true, tableName, columns, where, args, null, null, null, null);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst(); //get the first one of the bunch

				// do-while fits here because the count check guarantees a current row; moveToNext
				// returns false after the last.
				do{
				orderEntity = new OrderEntity(
						cursor.getInt(0),
						DateUtils.parseIso8601DateTime(cursor.getString(1)),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getDouble(4),
						cursor.getString(5),
						DateUtils.parseIso8601DateTime(cursor.getString(6)),
						cursor.getDouble(7),
						DateUtils.parseIso8601DateTime(cursor.getString(8)),
						cursor.getString(9),
						DateUtils.parseIso8601DateTime(cursor.getString(10)),
						cursor.getInt(11),
						cursor.getDouble(12),
						setDao.findByPk(cursor.getInt(13)),
						sDao.findById(cursor.getInt(14)),
						cursor.getDouble(15),
						cursor.getDouble(16),
						cursor.getString(17),
						cursor.getInt(18),
						cursor.getString(19),
						cursor.getInt(20)>0,
						cursor.getDouble(21)
						);
				
				orderEntity.orderItems = oiDao.findByOrder(orderEntity);
				orderList.add(orderEntity);
				
				
				} while (cursor.moveToNext());
				
			}
		} catch(Exception e) {
			// Errors are logged and the orders collected before the failure are returned.
			Logger.logError("Error calling OrderEntityDAO.fetchWithPredicate Method params: ", e);
		} finally {
			Utilities.getInstance();
			Utilities.closeCursor(cursor);
		}

		return orderList;
	}
	

	/**
	 * Same mapping as fetchWithPredicate but keeps only the first matching row; no sort order is
	 * given, so with several matches the chosen row is whichever SQLite returns first. Returns
	 * null when nothing matches or the read fails.
	 */
	public final OrderEntity fetchFirstWithPredicate5(String where, String[] args)
	{
		
		Cursor cursor = null;
		StoreEntityDao sDao = new StoreEntityDao();
		SettingsDao setDao = new SettingsDao();
		OrderItemDAO oiDao = new OrderItemDAO();
		OrderEntity orderEntity = null;

		try {

	        cursor = database.query(true, tableName, columns, where, args, null, null, null, null);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst(); //get the first one of the bunch

				orderEntity = new OrderEntity(
						cursor.getInt(0),
						DateUtils.parseIso8601DateTime(cursor.getString(1)),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getDouble(4),
						cursor.getString(5),
						DateUtils.parseIso8601DateTime(cursor.getString(6)),
						cursor.getDouble(7),
						DateUtils.parseIso8601DateTime(cursor.getString(8)),
						cursor.getString(9),
						DateUtils.parseIso8601DateTime(cursor.getString(10)),
						cursor.getInt(11),
						cursor.getDouble(12),
						setDao.findByPk(cursor.getInt(13)),
						sDao.findById(cursor.getInt(14)),
						cursor.getDouble(15),
						cursor.getDouble(16),
						cursor.getString(17),
						cursor.getInt(18),
						cursor.getString(19),
						cursor.getInt(20) > 0,
						cursor.getDouble(21)
						);
				
				orderEntity.orderItems = oiDao.findByOrder(orderEntity);
				
				
			}
		} catch(Exception e) {
			Logger.logError("Error calling OrderEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[]{where}), e);
		} finally {
			Utilities.getInstance();
			Utilities.closeCursor(cursor);
		}

		return orderEntity;
	}

	/**
	 * Satisfies BaseDao's generic lookup by delegating to the typed version, so both return the
	 * same order.
	 */
	@Override
	public final SubwayEntity fetchFirstWithPredicate(String where, String[] args)
	{
		return this.fetchFirstWithPredicate5(where, args);
	}



	/**
	 * Returns the key of the order stored as "CURRENT", the first one if several match, or 0 when
	 * none exists or the query fails; 0 is the same value save treats as never stored.
	 */
	public final int getCurrentOrderId() {
		Cursor cursor = null;
		int orderPK = 0;
		try {

			String query = String.format("Select Z_PK FROM %s Where Zkey = 'CURRENT'", tableName);

			cursor = database.rawQuery(query, null);

			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				orderPK = cursor.getInt(0);
			}

		} catch(Exception e) {
			Logger.logError("Error calling OrderEntityDAO.getCurrentOrderId Method params: " + Arrays.toString(new Object[]{}), e);
		} finally {
			Utilities.getInstance();
			Utilities.closeCursor(cursor);
		}

		return orderPK;
	}

	/**
	 * Deletes the given orders. The where param can be used to filter the selected orders.
	 * Must be of the form: key = 'value'
	 * @param where the where predicate to apply to the orders
	 */
	public final void deleteOrders(String where) {
		// Does nothing when a transaction is already open on this connection, so it cannot be run
		// inside save or delete. where is inserted into the SQL as raw text in both the id
		// subquery and the final delete; null removes every order and its dependents. Failures are
		// logged and, since setTransactionSuccessful is skipped, nothing is committed.
		Cursor cursor = null;
		boolean began = false;
		try {
			if (database.inTransaction()) {
				return;
			}
			database.beginTransaction();
			// Recorded so the finally block ends only a transaction this method began.
			began = true;
			// SQL text used as a subquery by each step, selecting the keys of the targeted orders.
			String orderIds = "SELECT Z_PK FROM ZOrderEntity" + (where != null ? " WHERE " + where : "");

			// Delete all OrderComboOrderFoodItems.
			String query = "DELETE FROM ZOrderFoodItemEntity WHERE ZorderMenuItem IN (SELECT Z_PK FROM ZOrderMenuItemEntity WHERE ZparentOrderCombo IN (SELECT Z_PK FROM ZOrderComboEntity WHERE Z_PK IN (SELECT ZorderCombo FROM ZOrderMenuItemEntity WHERE ZorderItem IN (SELECT Z_PK FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + ")))))";
			// Combo contents go first because they are found through ZOrderComboEntity and the
			// combos' menu items, both of which later steps delete.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of OrderComboOrderFoodItems: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			//Delete all OrderComboOrderMenuItems.
			query = "DELETE FROM ZOrderMenuItemEntity WHERE ZparentOrderCombo IN (SELECT Z_PK FROM ZOrderComboEntity WHERE Z_PK IN (SELECT ZorderCombo FROM ZOrderMenuItemEntity WHERE ZorderItem IN (SELECT Z_PK FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + "))))";
			// Each statement's cursor is closed before the next is built, so only the final one is
			// left for the finally block.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of OrderComboOrderMenuItems: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			//Delete all OrderCombos
			query = "DELETE FROM ZOrderComboEntity WHERE Z_PK IN (SELECT ZorderCombo FROM ZOrderMenuItemEntity WHERE ZorderItem IN (SELECT Z_PK FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + ")))";
			// Combos are found through the order's menu items, so this must run while those menu
			// items still exist.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of OrderCombos: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			//Delete all MenuItemVariants of these orders that have no valid key.
			query = "DELETE FROM ZMenuItemVariantEntity WHERE (Zkey IS NULL OR Zkey = '') AND Z_PK IN (SELECT ZmenuItemVariant FROM ZOrderMenuItemEntity WHERE ZorderItem IN (SELECT Z_PK FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + ")))";
			// Only variants with a NULL or empty key are removed; keyed variants stay even when an
			// order used them.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of MenuItemVariants: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			query = "DELETE FROM ZOrderFoodItemEntity WHERE ZorderMenuItem IN (SELECT Z_PK FROM ZOrderMenuItemEntity WHERE ZorderItem IN (SELECT Z_PK FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + ")))";
			// Food items hanging directly off the order's top-level menu items.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of OrderFoodItems: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			query = "DELETE FROM ZOrderFoodItemEntity WHERE ZorderMenuItem IN (SELECT Z_PK FROM ZOrderMenuItemEntity WHERE ZparentOrderMenuItem IN (SELECT Z_PK FROM ZOrderMenuItemEntity WHERE ZorderItem IN (SELECT Z_PK FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + "))))";
			// Food items of child menu items, removed before the children themselves are deleted
			// below.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of ChildOrderFoodItems: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			query = "DELETE FROM ZOrderMenuItemEntity WHERE ZparentOrderMenuItem IN (SELECT Z_PK FROM ZOrderMenuItemEntity WHERE ZorderItem IN (SELECT Z_PK FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + ")))";
			// Child menu items, found through their parents, which still exist until the next
			// step.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of ChildOrderMenuItems: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			query = "DELETE FROM ZOrderMenuItemEntity WHERE ZorderItem IN (SELECT Z_PK FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + "))";
			// Top-level menu items of the orders' items; every child table above has already been
			// cleared.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of OrderMenuItems: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			query = "DELETE FROM ZOrderItemEntity WHERE Zorder IN (" + orderIds + ")";
			// Order items go next, while the orders that select them are still present.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of OrderItems: " + cursor.getCount());
			Utilities.closeCursor(cursor);

			query = "DELETE FROM ZOrderEntity" + (where != null ? " WHERE " + where : "");
			// Orders are removed last, using the same where text as the id subquery.
			cursor = database.rawQuery(query, null);
			Logger.logVerbose("Amount of Orders: " + cursor.getCount());

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logError("Cannot delete orders." + e);
		} finally {
			// Closes the final cursor; earlier ones were closed inline after each step.
			if (cursor != null) {
				Utilities.getInstance();
				Utilities.closeCursor(cursor);
			}
			// A transaction opened elsewhere is never ended here; the early return above leaves
			// began false.
			if (began) {
				database.endTransaction();
			}
		}
	}

	/**
	 * Every stored order, for the entity explorer's list (called by reflection).
	 */
	public final List<OrderEntity> getAll() {
		// Each key from distinctIntegers is loaded through getOrderRef, one query per order and
		// without items; a key whose load finds nothing or fails adds null to the list.
		List<OrderEntity> all = new ArrayList<OrderEntity>();
		for (int pk : distinctIntegers(database, tableName, "Z_PK"))
			all.add(getOrderRef(pk));
		return all;
	}
}
