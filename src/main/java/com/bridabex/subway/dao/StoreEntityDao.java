/*
 * Maps StoreEntity objects to and from rows of the ZStoreEntity SQLite table and keeps some
 * related records in step. Writes go through toContentValues, which turns each entity field into a
 * named column value, with booleans stored as 1 or 0 and linked objects stored by their Z_PK. save
 * chooses between insert and update by looking the store up by its key. Reads query the fixed
 * columns array and build each entity from cursor values by position. They then fetch its item
 * collection, favorite record, drop-off locations and exceptions through other DAOs. Read and
 * update errors are logged rather than thrown, so callers see null, a shorter list or an unchanged
 * row.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Instances hold no cache and create fresh helper DAOs on each call, so every read goes back to
 * the database.
 */
public class StoreEntityDao extends BaseDao {
	/**
	 * Fetched once in the constructor and shared by every query and write this instance makes.
	 */
	private SQLiteDatabase database;
	private String tableName = "ZStoreEntity";
	/**
	 * Column order is a contract: each read method fetches values by position, not by name. Index
	 * 0 is Z_PK, 9 is ZdataModifiedTime, 35 the item collection link, 88 the favorite link and 100
	 * the last of the 101 names. Weekday groups run Fri, Mon, Sat, Sun, Thu, Tue, Wed, so
	 * ZorderEndWed sits at 46 + 6 = 52. Inserting or moving a name shifts every later index and
	 * must be matched in all three constructor calls below.
	 */
	private static final String[] columns = { "Z_PK", "Zcity", "ZcloseFri", "ZcloseMon", "ZcloseSat", "ZcloseSun", "ZcloseThu",
											  "ZcloseTue", "ZcloseWed", "ZdataModifiedTime", "ZdeliveryAvailable", "ZdeliveryTime",
											  "ZgeneralePrepTime", "Zkey", "Zlatitude", "Zlongitude", "ZmenuCode", "Zname", "ZopenFri",
											  "ZopenMon", "ZopenSat", "ZopenSun", "ZopenThu", "ZopenTue", "ZopenWed", "ZphoneNumber",
											  "ZquantityPrepThreshold", "ZquantityPrepTime", "ZsaleTaxMethod", "ZsaleTaxRate",
											  "Zstate", "ZstreetAddress", "ZtimeInterval", "ZtimeZoneName", "ZzipCode", "ZstoreItemCollection",
					                          "ZcanDeliver", "ZcashOrders", "ZcashPickupDistance", "ZcreditPickupDistance", "ZdeliveryCharge",
					                          "ZdeliveryDistance", "ZdeliveryMaxCashOrder", "ZdeliveryMinimum", "ZmaxCashOrder", "ZonlineOrders",
					                          "ZorderEndFri", "ZorderEndMon", "ZorderEndSat", "ZorderEndSun", "ZorderEndThu", "ZorderEndTue",
					                          "ZorderEndWed", "ZorderStartFri", "ZorderStartMon", "ZorderStartSat", "ZorderStartSun",
					                          "ZorderStartThu", "ZorderStartTue", "ZorderStartWed", "ZcreditOrders", "Zdisabled", "ZstartDate",
					                          "ZendDate", "Zversion", "ZdevOnly", "Zflags", "ZupdatedOn", "ZselectionAlert", "ZcanDropOff",
					                          "ZdropOffApplyDeliveryCharge", "ZdropOffCashOrders", "ZcreditCardsAccepted", "ZdeliveryEndFri",
					                          "ZdeliveryEndMon", "ZdeliveryEndSat", "ZdeliveryEndSun", "ZdeliveryEndThu", "ZdeliveryEndTue",
					                          "ZdeliveryEndWed", "ZdeliveryStartFri", "ZdeliveryStartMon", "ZdeliveryStartSat", "ZdeliveryStartSun",
					                          "ZdeliveryStartThu", "ZdeliveryStartTue", "ZdeliveryStartWed", "ZcreditMinAmount", "ZfavoriteStore",
					                          "Zopen24Hours", "ZisBreakfastAllDay", "ZisDriveThru", "ZlatestDataCheckedOn", "ZlatestData",
					                          "ZimageName", "ZsicPath", "ZsicKey", "ZtipsEnabled", "ZaccountReceivableAccepted",
					                          "ZallowCCOrderForGuest", "ZpayrollDeductionAccepted"
								    	    }; 

	/**
	 * The application's data manager must already have an open database when a DAO is built,
	 * because the reference is not refreshed later.
	 */
	public StoreEntityDao() {
		database = SubwayApplication.getDataManager().getDatabase();
	}

	/**
	 * Builds the column map for a write, keyed by column name, so the order of the puts does not
	 * matter. When insert is true the entity's own Z_PK is written; when false Z_PK is set to SQL
	 * NULL. insert() passes false and then takes the row ID returned by database.insert as the new
	 * Z_PK, while update() passes true so the row keeps the Z_PK it is matched on.
	 */
	private static ContentValues toContentValues(StoreEntity entity, boolean insert) {
		ContentValues values = new ContentValues();
		if(insert) {
			values.put("Z_PK", entity.Z_PK);
		} else {
			values.putNull("Z_PK");
		}

		values.put("Zcity", entity.city);
		values.put("ZcloseFri", entity.closeFri);
		values.put("ZcloseMon", entity.closeMon);
		values.put("ZcloseSat", entity.closeSat);
		values.put("ZcloseSun", entity.closeSun);
		values.put("ZcloseThu", entity.closeThu);
		values.put("ZcloseTue", entity.closeTue);
		values.put("ZcloseWed", entity.closeWed);

		// Written only when a modified time is present. Leaving the key out of the map means an
		// insert gets the column default, and an update keeps the stored value instead of clearing
		// it.
		if (entity.dataModifiedTime != null && !entity.dataModifiedTime.equals("")) {
			String formattedDataMod = DateUtils.formatIso8601(entity.dataModifiedTime);
			values.put("ZdataModifiedTime", formattedDataMod);
		}
		values.put("ZdeliveryAvailable", entity.deliveryAvailable);
		values.put("ZdeliveryTime", entity.deliveryTime);
		values.put("ZgeneralePrepTime", entity.generalePrepTime);
		values.put("Zkey", entity.key);
		values.put("Zlatitude", entity.latitude);
		values.put("Zlongitude", entity.longitude);
		values.put("ZmenuCode", entity.menuCode);
		values.put("Zname", entity.name);
		values.put("ZopenFri", entity.openFri);
		values.put("ZopenMon", entity.openMon);
		values.put("ZopenSat", entity.openSat);
		values.put("ZopenSun", entity.openSun);
		values.put("ZopenThu", entity.openThu);
		values.put("ZopenTue", entity.openTue);
		values.put("ZopenWed", entity.openWed);
		values.put("ZphoneNumber", entity.phoneNumber);
		values.put("ZquantityPrepThreshold", entity.quantityPrepThreshold);
		values.put("ZquantityPrepTime", entity.quantityPrepTime);
		values.put("ZsaleTaxMethod", entity.saleTaxMethod);
		values.put("ZsaleTaxRate", entity.saleTaxRate);
		values.put("Zstate", entity.state);
		values.put("ZstreetAddress", entity.streetAddress);
		values.put("ZtimeInterval", entity.timeInterval);
		values.put("ZtimeZoneName", entity.timeZoneName);
		values.put("ZzipCode", entity.zipCode);

		// A linked item collection is stored by its Z_PK, with 0 meaning none. The read methods
		// pass this number back to StoreItemCollectionDao.findById at index 35.
		values.put("ZstoreItemCollection", (entity.storeItemCollectionEntity != null ? entity.storeItemCollectionEntity.Z_PK : 0));

		// Booleans become 1 or 0. The read methods turn them back with getInt(i) > 0, so any
		// nonzero value reads as true.
		values.put("ZcanDeliver", (entity.canDeliver ? 1 : 0));
		values.put("ZcashOrders", (entity.cashOrders ? 1 : 0));
		values.put("ZcashPickupDistance", entity.cashPickupDistance);
		values.put("ZcreditPickupDistance", entity.creditPickupDistance);
		values.put("ZdeliveryCharge", entity.deliveryCharge);
		values.put("ZdeliveryDistance", entity.deliveryDistance);
		values.put("ZdeliveryMaxCashOrder", entity.deliveryMaxCashOrder);
		values.put("ZdeliveryMinimum", entity.deliveryMinimum);
		values.put("ZmaxCashOrder", entity.maxCashOrder);
		values.put("ZonlineOrders", (entity.onlineOrders ? 1 : 0));
		values.put("ZorderEndFri", entity.orderEndFri);
		values.put("ZorderEndMon", entity.orderEndMon);
		values.put("ZorderEndSat", entity.orderEndSat);
		values.put("ZorderEndSun", entity.orderEndSun);
		values.put("ZorderEndThu", entity.orderEndThu);
		values.put("ZorderEndTue", entity.orderEndTue);
		values.put("ZorderEndWed", entity.orderEndWed);
		values.put("ZorderStartFri", entity.orderStartFri);
		values.put("ZorderStartMon", entity.orderStartMon);
		values.put("ZorderStartSat", entity.orderStartSat);
		values.put("ZorderStartSun", entity.orderStartSun);
		values.put("ZorderStartThu", entity.orderStartThu);
		values.put("ZorderStartTue", entity.orderStartTue);
		values.put("ZorderStartWed", entity.orderStartWed);
		values.put("ZcreditOrders", (entity.creditOrders ? 1 : 0));
		values.put("Zdisabled", (entity.disabled ? 1 : 0));
		values.put("ZstartDate", entity.startDate);
		values.put("ZendDate", entity.endDate);
		values.put("Zversion", entity.version);
		values.put("ZdevOnly", (entity.devOnly ? 1 : 0));
		values.put("Zflags", entity.flags);
		// Same rule as the modified time: with no updatedOn the column is left out, so an update
		// keeps whatever is stored.
		if (entity.updatedOn != null)
		{
			values.put("ZupdatedOn", DateUtils.formatIso8601(entity.updatedOn));
		}
		values.put("ZselectionAlert", entity.selectionAlert);
		values.put("ZcanDropOff", (entity.canDropOff ? 1 : 0));
		values.put("ZdropOffApplyDeliveryCharge", (entity.dropOffApplyDeliveryCharge ? 1 : 0));
		values.put("ZdropOffCashOrders", (entity.dropOffCashOrders ? 1 : 0));
		values.put("ZcreditCardsAccepted", entity.creditCardsAccepted);
		values.put("ZdeliveryEndFri", entity.deliveryEndFri);
		values.put("ZdeliveryEndMon", entity.deliveryEndMon);
		values.put("ZdeliveryEndSat", entity.deliveryEndSat);
		values.put("ZdeliveryEndSun", entity.deliveryEndSun);
		values.put("ZdeliveryEndThu", entity.deliveryEndThu);
		values.put("ZdeliveryEndTue", entity.deliveryEndTue);
		values.put("ZdeliveryEndWed", entity.deliveryEndWed);
		values.put("ZdeliveryStartFri", entity.deliveryStartFri);
		values.put("ZdeliveryStartMon", entity.deliveryStartMon);
		values.put("ZdeliveryStartSat", entity.deliveryStartSat);
		values.put("ZdeliveryStartSun", entity.deliveryStartSun);
		values.put("ZdeliveryStartThu", entity.deliveryStartThu);
		values.put("ZdeliveryStartTue", entity.deliveryStartTue);
		values.put("ZdeliveryStartWed", entity.deliveryStartWed);
		values.put("ZcreditMinAmount", entity.creditMinAmount);

		// The favorite link follows the same Z_PK-or-0 rule and is read back through
		// FavoriteStoreDao.getByPrimaryKey at index 88.
		values.put("ZfavoriteStore", entity.favoriteStore != null ? entity.favoriteStore.Z_PK : 0);
		values.put("Zopen24Hours", (entity.open24Hours ? 1 : 0));
		values.put("ZisBreakfastAllDay", (entity.isBreakfastAllDay ? 1 : 0));
		values.put("ZisDriveThru", (entity.isDriveThru ? 1 : 0));

		values.put("ZlatestDataCheckedOn", entity.latestDataCheckedOn);
		values.put("ZlatestData", entity.latestData);
		values.put("ZimageName", entity.imageName);
		values.put("ZsicPath", entity.sicPath);
		values.put("ZsicKey", entity.sicKey);
		values.put("ZtipsEnabled", entity.tipsEnabled);

		values.put("ZaccountReceivableAccepted", entity.accountReceivableAccepted);
		values.put("ZallowCCOrderForGuest", entity.allowCCOrderForGuest);
		values.put("ZpayrollDeductionAccepted", entity.payrollDeductionAccepted);

		return values;
	}

	/**
	 * Adds a new row. The key check throws AssertionError explicitly, so it works whether or not
	 * assertions are enabled. database.insert returns the new row ID, or -1 when the insert fails.
	 * That value is cast to int and stored in entity.Z_PK, so a failed insert leaves Z_PK at -1.
	 */
	public void insert(StoreEntity entity) {
		if (entity.key == null) throw new AssertionError("Cannot save a store without key!");

		ContentValues values = toContentValues(entity, false);
		int Z_PK = (int) database.insert(tableName, null, values);
		entity.Z_PK = Z_PK;
	}

	/**
	 * Overwrites every mapped column of the row whose Z_PK equals entity.Z_PK. A Z_PK that matches
	 * no row changes nothing, and this is not reported because the affected-row count is ignored.
	 * Database errors are logged, not rethrown. The key check sits outside the try, so its
	 * AssertionError still reaches the caller.
	 */
	public void update(StoreEntity entity) {
		if (entity.key == null) throw new AssertionError("Cannot save a store without key!");

		ContentValues values = toContentValues(entity, true);

		try {
			String whereClause = "Z_PK = ?";
			String[] whereArgs = {String.valueOf(entity.Z_PK)};
			database.update(tableName, values, whereClause, whereArgs);
		} catch (Exception e) {
			Logger.logError("Error calling StoreEntityDAO.update Method params: "
			                + Arrays.toString(new Object[]{entity}), e);
		}
	}

	public void delete(StoreEntity entity) {
		// A Z_PK of 0 marks an entity that was never stored or has already been deleted.
		if (entity.Z_PK == 0L) throw new AssertionError("Cannot remove a store without being stored.");

		// Delete the store's exceptions.
		new StoreExceptionsDao().deleteByStore(entity);

		String whereClause = "Z_PK= ?";
		String[] whereArgs = {String.valueOf(entity.Z_PK)};
		database.delete(tableName, whereClause, whereArgs);

		// Reset after both deletes so the entity reads as unsaved. A second delete then fails the
		// check above, and a later save inserts the entity again because save matches by key and
		// the row is gone.
		entity.Z_PK = 0;
	}

	/**
	 * Upsert by key. A stored row with the same Zkey lends its Z_PK so that update targets that
	 * row; otherwise a new row is inserted. The lookup builds a full entity with all its linked
	 * records just to read Z_PK. If the lookup query itself fails, findByKey logs the error and
	 * returns null, and save then inserts.
	 */
	public void save(StoreEntity entity) {
		StoreEntity dbStore = findByKey(entity.key);
		if (dbStore != null) {
			entity.Z_PK = dbStore.Z_PK;
			update(entity);
		} else {
			insert(entity);
		}
	}

	/**
	 * Loads one store by primary key. Returns null when no row matches or when the query fails
	 * before the entity is built. The linked-record lookups run only after a row is found.
	 */
	public StoreEntity findById(int id) {
		StoreEntity store = null;
		Cursor cursor = null;
		StoreItemCollectionDao itemCollectionDao = new StoreItemCollectionDao();
		try {
			String selection = "Z_PK = ?";
			String[] selectionArgs = { String.valueOf(id) };
			// The id is bound as a string argument, so 42 is sent as "42" and is never spliced
			// into the SQL text; distinct is set to true.
			cursor = database.query(true, tableName, columns, selection, selectionArgs, null, null, null, null);

			if(cursor.getCount() > 0) {
				cursor.moveToFirst();

				// ZdataModifiedTime is absent on rows first inserted without a modified time, so
				// it is parsed only when it is present and otherwise stays null.
				String dateModified = cursor.getString(9);
				Date lastModified = (dateModified != null && !dateModified.equals("")) ?
					                 DateUtils.parseIso8601DateTime(dateModified) : null;

				// Arguments follow the columns array by position, and each getter matches how
				// toContentValues stored that column: getDouble for the real-valued ones,
				// getString for text, and getInt(i) > 0 for the 1/0 flags. Indexes 35 and 88 hold
				// Z_PKs that are resolved into objects through other DAOs, and a literal null sits
				// between the values for indexes 67 and 68. Keep this call identical to the ones
				// in findByKey and findAll.
				store = new StoreEntity(
					cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
					cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
					cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
					lastModified, cursor.getInt(10) > 0, cursor.getInt(11),
					cursor.getInt(12), cursor.getString(13), cursor.getDouble(14),
					cursor.getDouble(15), cursor.getString(16), cursor.getString(17),
					cursor.getInt(18), cursor.getInt(19), cursor.getInt(20),
					cursor.getInt(21), cursor.getInt(22), cursor.getInt(23),
					cursor.getInt(24), cursor.getString(25), cursor.getInt(26),
					cursor.getInt(27), cursor.getInt(28), cursor.getDouble(29),
					cursor.getString(30), cursor.getString(31), cursor.getInt(32),
					cursor.getString(33), cursor.getString(34),
					itemCollectionDao.findById(cursor.getInt(35)), cursor.getInt(36) > 0,
					cursor.getInt(37) > 0, cursor.getDouble(38), cursor.getDouble(39),
					cursor.getDouble(40), cursor.getDouble(41), cursor.getDouble(42),
					cursor.getDouble(43), cursor.getDouble(44), cursor.getInt(45) > 0, cursor.getInt(46),
					cursor.getInt(47), cursor.getInt(48), cursor.getInt(49), cursor.getInt(50),
					cursor.getInt(51), cursor.getInt(52), cursor.getInt(53), cursor.getInt(54),
					cursor.getInt(55), cursor.getInt(56), cursor.getInt(57), cursor.getInt(58),
					cursor.getInt(59), cursor.getInt(60) > 0, cursor.getInt(61) > 0, cursor.getString(62),
					cursor.getString(63), cursor.getString(64), cursor.getInt(65) > 0, cursor.getString(66),
					DateUtils.parseIso8601DateTime(cursor.getString(67)), null, cursor.getString(68), cursor.getInt(69) > 0,
					cursor.getInt(70) > 0, cursor.getInt(71) > 0, cursor.getString(72), cursor.getInt(73), cursor.getInt(74),
					cursor.getInt(75), cursor.getInt(76), cursor.getInt(77), cursor.getInt(78), cursor.getInt(79),
					cursor.getInt(80), cursor.getInt(81), cursor.getInt(82), cursor.getInt(83), cursor.getInt(84), cursor.getInt(85),
					cursor.getInt(86), cursor.getDouble(87), new FavoriteStoreDao().getByPrimaryKey(cursor.getInt(88)),
					cursor.getInt(89) > 0, cursor.getInt(90) > 0, cursor.getInt(91) > 0, cursor.getLong(92), cursor.getString(93),
					cursor.getString(94), cursor.getString(95), cursor.getString(96), cursor.getInt(97), cursor.getInt(98) > 0,
		            cursor.getInt(99) > 0, cursor.getInt(100) > 0);

				// Drop-off locations are filled into the entity in place, while exceptions are
				// assigned from a separate lookup. Both need the built store. If either throws,
				// the catch below logs it and the store is still returned, only partly loaded.
				StoreDropOffLocationDao storeDropOffLocationDao = new StoreDropOffLocationDao();
				storeDropOffLocationDao.loadDropOffLocations(store);

				StoreExceptionsDao storeExceptionsDao = new StoreExceptionsDao();
				store.exceptions = storeExceptionsDao.findByStore(store);
			}
		} catch (Exception e) {
			Logger.logError("Error calling StoreEntityDAO.get Method params: "
			                + Arrays.toString(new Object[]{id}), e);
		} finally {
			// Runs on every path, including the no-row and error cases. The cursor is still null
			// here when the query itself threw.
			Utilities.getInstance().closeCursor(cursor);
		}
		return store;
	}

	/**
	 * Same load as findById, but matched on Zkey instead of Z_PK. Without an ordering, if several
	 * rows share a key only the first row the cursor returns is used.
	 */
	public StoreEntity findByKey(String key) {
		StoreEntity store = null;
		Cursor cursor = null;
		StoreItemCollectionDao itemCollectionDao = new StoreItemCollectionDao();
		try {
			String selection = "Zkey = ?";
			String[] selectionArgs = { key };
			cursor = database.query(true, tableName, columns, selection, selectionArgs, null, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				String dateModified = cursor.getString(9);
				Date lastModified = (dateModified != null && !dateModified.equals("")) ?
					                 DateUtils.parseIso8601DateTime(dateModified) : null;

					// Must stay in step with the constructor call in findById; the
					// column-to-argument mapping is described there.
					store = new StoreEntity(
						cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
						cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
						lastModified, cursor.getInt(10) > 0, cursor.getInt(11),
						cursor.getInt(12), cursor.getString(13), cursor.getDouble(14),
						cursor.getDouble(15), cursor.getString(16), cursor.getString(17),
						cursor.getInt(18), cursor.getInt(19), cursor.getInt(20),
						cursor.getInt(21), cursor.getInt(22), cursor.getInt(23),
						cursor.getInt(24), cursor.getString(25), cursor.getInt(26),
						cursor.getInt(27), cursor.getInt(28), cursor.getDouble(29),
						cursor.getString(30), cursor.getString(31), cursor.getInt(32),
						cursor.getString(33), cursor.getString(34),
						itemCollectionDao.findById(cursor.getInt(35)), cursor.getInt(36) > 0,
						cursor.getInt(37) > 0, cursor.getDouble(38), cursor.getDouble(39),
						cursor.getDouble(40), cursor.getDouble(41), cursor.getDouble(42),
						cursor.getDouble(43), cursor.getDouble(44), cursor.getInt(45) > 0, cursor.getInt(46),
						cursor.getInt(47), cursor.getInt(48), cursor.getInt(49), cursor.getInt(50),
						cursor.getInt(51), cursor.getInt(52), cursor.getInt(53), cursor.getInt(54),
						cursor.getInt(55), cursor.getInt(56), cursor.getInt(57), cursor.getInt(58),
						cursor.getInt(59), cursor.getInt(60) > 0, cursor.getInt(61) > 0, cursor.getString(62),
						cursor.getString(63), cursor.getString(64), cursor.getInt(65) > 0, cursor.getString(66),
						DateUtils.parseIso8601DateTime(cursor.getString(67)), null, cursor.getString(68), cursor.getInt(69) > 0,
						cursor.getInt(70) > 0, cursor.getInt(71) > 0, cursor.getString(72), cursor.getInt(73), cursor.getInt(74),
						cursor.getInt(75), cursor.getInt(76), cursor.getInt(77), cursor.getInt(78), cursor.getInt(79),
						cursor.getInt(80), cursor.getInt(81), cursor.getInt(82), cursor.getInt(83), cursor.getInt(84), cursor.getInt(85),
						cursor.getInt(86), cursor.getDouble(87), new FavoriteStoreDao().getByPrimaryKey(cursor.getInt(88)),
						cursor.getInt(89) > 0, cursor.getInt(90) > 0, cursor.getInt(91) > 0, cursor.getLong(92), cursor.getString(93),
						cursor.getString(94), cursor.getString(95), cursor.getString(96), cursor.getInt(97), cursor.getInt(98) > 0,
		                cursor.getInt(99) > 0, cursor.getInt(100) > 0);

					// As in findById, an exception in either lookup leaves a partly loaded store,
					// which is still returned after the error is logged.
					StoreDropOffLocationDao storeDropOffLocationDao = new StoreDropOffLocationDao();
					storeDropOffLocationDao.loadDropOffLocations(store);

					StoreExceptionsDao storeExceptionsDao = new StoreExceptionsDao();
					store.exceptions = storeExceptionsDao.findByStore(store);
			}
		} catch (Exception e) {
			Logger.logError("Error calling StoreEntityDAO.getStorebyKey Method params: "
				+ Arrays.toString(new Object[]{key}), e);
		} finally {
			Utilities.getInstance().closeCursor(cursor);
		}
		return store;
	}
	
	/**
	 * Lists every store except the row keyed Default, in ascending Z_PK order, each with its
	 * linked records loaded. Returns an empty list when nothing matches. When a row fails partway,
	 * the stores already built are returned and the remaining rows are skipped.
	 */
	public List<StoreEntity> findAll() {
		List<StoreEntity> stores = new ArrayList<StoreEntity>();
		StoreEntity store = null;
		StoreItemCollectionDao itemCollectionDao = new StoreItemCollectionDao();
		Cursor cursor = null;

		try  {
			// The filter is literal SQL, so a row whose Zkey is NULL is also left out, because
			// NULL != 'Default' is not true in SQL. The orderBy argument sorts the rows by Z_PK.
			cursor = database.query(true, tableName, columns, "Zkey != 'Default'", null, null, null, "Z_PK", null);

			int storesCount = cursor.getCount();
			cursor.moveToFirst();
			// The loop is driven by the row count, not by the return value of moveToNext. With
			// zero rows the failed moveToFirst does no harm and the body never runs. Each pass
			// reads the current row and advances only at its end.
			for (int i = 0; i < storesCount; i++) {

				String dateModified = cursor.getString(9);
				Date lastModified = (dateModified != null && !dateModified.equals("")) ?
					                 DateUtils.parseIso8601DateTime(dateModified) : null;

				// Same positional mapping as findById. For n stores, this loop also makes the
				// collection, favorite, drop-off and exception lookups n times each.
				store = new StoreEntity(
					cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
					cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
					cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
					lastModified, cursor.getInt(10) > 0, cursor.getInt(11),
					cursor.getInt(12), cursor.getString(13), cursor.getDouble(14),
					cursor.getDouble(15), cursor.getString(16), cursor.getString(17),
					cursor.getInt(18), cursor.getInt(19), cursor.getInt(20),
					cursor.getInt(21), cursor.getInt(22), cursor.getInt(23),
					cursor.getInt(24), cursor.getString(25), cursor.getInt(26),
					cursor.getInt(27), cursor.getInt(28), cursor.getDouble(29),
					cursor.getString(30), cursor.getString(31), cursor.getInt(32),
					cursor.getString(33), cursor.getString(34),
					itemCollectionDao.findById(cursor.getInt(35)), cursor.getInt(36) > 0,
					cursor.getInt(37) > 0, cursor.getDouble(38), cursor.getDouble(39),
					cursor.getDouble(40), cursor.getDouble(41), cursor.getDouble(42),
					cursor.getDouble(43), cursor.getDouble(44), cursor.getInt(45) > 0, cursor.getInt(46),
					cursor.getInt(47), cursor.getInt(48), cursor.getInt(49), cursor.getInt(50),
					cursor.getInt(51), cursor.getInt(52), cursor.getInt(53), cursor.getInt(54),
					cursor.getInt(55), cursor.getInt(56), cursor.getInt(57), cursor.getInt(58),
					cursor.getInt(59), cursor.getInt(60) > 0, cursor.getInt(61) > 0, cursor.getString(62),
					cursor.getString(63), cursor.getString(64), cursor.getInt(65) > 0, cursor.getString(66),
					DateUtils.parseIso8601DateTime(cursor.getString(67)), null, cursor.getString(68), cursor.getInt(69) > 0,
					cursor.getInt(70) > 0, cursor.getInt(71) > 0, cursor.getString(72), cursor.getInt(73), cursor.getInt(74),
					cursor.getInt(75), cursor.getInt(76), cursor.getInt(77), cursor.getInt(78), cursor.getInt(79),
					cursor.getInt(80), cursor.getInt(81), cursor.getInt(82), cursor.getInt(83), cursor.getInt(84), cursor.getInt(85),
					cursor.getInt(86), cursor.getDouble(87), new FavoriteStoreDao().getByPrimaryKey(cursor.getInt(88)),
					cursor.getInt(89) > 0, cursor.getInt(90) > 0, cursor.getInt(91) > 0, cursor.getLong(92), cursor.getString(93),
					cursor.getString(94), cursor.getString(95), cursor.getString(96), cursor.getInt(97), cursor.getInt(98) > 0,
		            cursor.getInt(99) > 0, cursor.getInt(100) > 0);

				StoreDropOffLocationDao storeDropOffLocationDao = new StoreDropOffLocationDao();
				storeDropOffLocationDao.loadDropOffLocations(store);

				StoreExceptionsDao storeExceptionsDao = new StoreExceptionsDao();
				store.exceptions = storeExceptionsDao.findByStore(store);

				stores.add(store);
				cursor.moveToNext();
			}
		} catch(Exception e) {
			Logger.logError("Error calling StoreEntityDAO.getAll Method params: "
				+ Arrays.toString(new Object[]{}), e);
		} finally {
			Utilities.getInstance().closeCursor(cursor);
		}
		return stores;
	}

	/**
	 * Every stored store, for the entity explorer's list (called by reflection).
	 */
	public List<StoreEntity> getAll() {
		// Delegates to findAll, so the Default row is left out here too, and errors still yield a
		// partial or empty list.
		return findAll();
	}
}
