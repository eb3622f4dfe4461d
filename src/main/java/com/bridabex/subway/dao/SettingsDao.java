/*
 * Reads and writes customer settings rows in the ZSettingsEntity SQLite table. Each SettingsEntity
 * field maps to a Z-prefixed column. insert and update both build their values through
 * toContentValues and differ only in whether Z_PK and the preference columns are written. findByPk
 * and findByKey query with the shared column list and pass the first row to readFromCursor, which
 * reads by position and also loads the linked store.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class SettingsDao extends BaseDao {

	/**
	 * Order matters: readFromCursor and findByKey read by position in this array, so index 22 must
	 * stay Zorder and index 23 Zstore; moving or inserting a name shifts every later read.
	 */
	private final static String[] columns = { "Z_PK", "ZcustomerEmail", "ZcustomerEmailSubscribe", "ZcustomerFirstName",
            "ZcustomerLastName", "ZcustomerPhone", "ZcustomerTextMessageAllowed", "Zdelivery", "ZdeliveryApt",
            "ZdeliveryCity", "ZdeliveryState", "ZdeliverySreet", "ZdeliveryZip", "Zkey", "ZpaymentBillingCode",
            "ZpaymentCardNumber", "ZpaymentCardType", "ZpaymentExpMonth", "ZpaymentExpYear", "ZpaymentMethod",
            "ZpaymentRememberCard", "ZpaymentSecurityCode", "Zorder", "Zstore", "ZserverUpdateNeeded",
            "ZdeliveryInstructions", "ZdropOffLocationKey", "ZdropOffTime", "ZshippingMethod", "ZautoHelp",
            "ZautoScroll", "Zbump", "ZexpressCheckout", "Zflags", "Zsounds", "ZstoreSourceForNewOrder",
            "ZpaymentCardStoreKeys", "ZisPaymentCardEncrypted" };
	private String tableName = "ZSettingsEntity";
	/**
	 * Fetched from the application's data manager at construction; only insert fetches it again
	 * when it is null.
	 */
	private SQLiteDatabase db;

	public SettingsDao() {
		super();

		db = SubwayApplication.getDataManager().getDatabase();
	}

	/**
	 * Writes a new row with Z_PK set to NULL so SQLite assigns the row id, then stores that id on
	 * the entity; Android's insert returns -1 on failure, and that becomes the entity's Z_PK.
	 */
	public void insert(SettingsEntity settings) {
		ContentValues values = SettingsDao.toContentValues(settings, false);
		if (db == null) {
			db = SubwayApplication.getDataManager().getDatabase();
		}
		long rowID = db.insert(tableName, null, values);
		settings.Z_PK = (int) rowID;
	}

	/**
	 * includePK true keeps the entity's own Z_PK and adds the preference columns; false leaves
	 * Z_PK NULL for SQLite to fill.
	 */
	private static ContentValues toContentValues(SettingsEntity settings, boolean includePK) {
		ContentValues values = new ContentValues();
		if (includePK) {
			values.put("Z_PK", settings.Z_PK);
		} else {
			values.putNull("Z_PK");
		}
		values.put("ZcustomerEmail", settings.customerEmail);
		values.put("ZcustomerEmailSubscribe", settings.customerEmailSubscribe);
		values.put("ZcustomerFirstName", settings.customerFirstName);
		values.put("ZcustomerLastName", settings.customerLastName);
		values.put("ZcustomerPhone", settings.customerPhone);
		values.put("ZcustomerTextMessageAllowed", settings.customerTextMessageAllowed);
		values.put("Zdelivery", settings.delivery);
		values.put("ZdeliveryApt", settings.deliveryApt);
		values.put("ZdeliveryCity", settings.deliveryCity);
		values.put("ZdeliveryState", settings.deliveryState);
		values.put("ZdeliverySreet", settings.deliverySreet);
		values.put("ZdeliveryZip", settings.deliveryZip);
		values.put("Zkey", settings.key);
		values.put("ZpaymentCardType", settings.paymentCardType);
		values.put("ZpaymentExpMonth", settings.paymentExpMonth);
		values.put("ZpaymentExpYear", settings.paymentExpYear);
		values.put("ZpaymentMethod", settings.paymentMethod);
		values.put("ZpaymentRememberCard", settings.paymentRememberCard);
		// The security code column is always written as NULL; the billing code and card number
		// columns are not written here at all.
		values.putNull("ZpaymentSecurityCode");
		values.put("ZpaymentCardStoreKeys", settings.paymentCardStoreKeys);
		values.put("ZisPaymentCardEncrypted", settings.isPaymentCardEncrypted);
		// The related order and store are stored as their Z_PK, or as NULL when the entity has
		// none.
		values.put("Zorder", settings.order != null ? settings.order.Z_PK : null);
		values.put("Zstore", settings.store != null ? settings.store.Z_PK : null);
		// Stored as 1 or 0; readFromCursor turns any value above 0 back into true.
		values.put("ZserverUpdateNeeded", settings.serverUpdateNeeded ? 1 : 0);
		values.put("ZdeliveryInstructions", settings.deliveryInstructions);
		values.put("ZdropOffLocationKey", settings.dropOffLocationKey);
		values.put("ZdropOffTime", settings.dropOffTime);
		values.put("ZshippingMethod", settings.shippingMethod);

		// The preference columns are only written when updating an existing row
		if (includePK) {
			// On insert these columns are absent from the values, so SQLite fills them with the
			// column defaults, or NULL where none is declared.
			values.put("ZautoHelp", settings.autoHelp);
			values.put("ZautoScroll", settings.autoScroll);
			values.put("Zbump", settings.bump);
			values.put("ZexpressCheckout", settings.expressCheckout);
			values.put("Zflags", settings.flags);
			values.put("Zsounds", settings.sounds);
			values.put("ZstoreSourceForNewOrder", settings.storeSourceForNewOrder);
		}
		return values;
	}

	/**
	 * Rewrites every mapped column of the row whose Z_PK matches the entity; if no row matches,
	 * nothing changes.
	 */
	public void update(SettingsEntity settings) {
		ContentValues values = SettingsDao.toContentValues(settings, true);

		try {
			String _where = "Z_PK = ?";
			String[] _whereArgs = { String.valueOf(settings.Z_PK) };
			db.update(tableName, values, _where, _whereArgs);
		} catch (Exception ex) {
			// Errors are logged and not rethrown, so the caller gets no sign that the write did
			// not happen.
			Logger.logError("Error calling SettingsEntityDAO.update Method params: " + Arrays.toString(new Object[] { settings }), ex);
		}
	}

	/**
	 * Deletes by Z_PK, except when the entity's key is "Settings0"; the check uses the key held on
	 * the entity, not the stored row's key.
	 */
	public void delete(SettingsEntity settings) {
		String _where = "Z_PK = ?";
		String[] _whereArgs = { String.valueOf(settings.Z_PK) };
		if (!"Settings0".equals(settings.key)) {
			db.delete(tableName, _where, _whereArgs);
		}
	}

	/**
	 * Returns null when no row matches or the query throws. The order is passed as null, so the
	 * result's order is always null, but its store is still loaded.
	 */
	public SettingsEntity findByPk(int pk) {
		SettingsEntity settings = null;
		Cursor cursor = null;
		try {
			String _mSelection = "Z_PK = ?";
			String[] _mSelectionArgs = { String.valueOf(pk) };
			cursor = db.query(true, tableName, SettingsDao.columns, _mSelection, _mSelectionArgs, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				settings = new SettingsEntity();
				SettingsDao.readFromCursor(settings, cursor, null);
			}
		} catch (Exception ex) {
			Logger.logError("Error calling SettingsEntityDAO.get Method params: " + Arrays.toString(new Object[] { pk }), ex);
		} finally {
			Utilities.getInstance().closeCursor(cursor);
		}
		return settings;
	}

	/**
	 * Looks up settings by Zkey, such as "Settings0". If several rows share the key, only the
	 * first row the cursor returns is used; null comes back when none match or an error is logged.
	 */
	public SettingsEntity findByKey(String key) {
		SettingsEntity settings = null;
		Cursor cursor = null;
		OrderEntityDao _dao = new OrderEntityDao();
		OrderEntity _order = null;
		try {
			String _mSelection = "(Zkey = ?)";
			String[] _mSelectionArgs = { key };
			cursor = db.query(true, tableName, SettingsDao.columns, _mSelection, _mSelectionArgs, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				settings = new SettingsEntity();
				// Position 22 is Zorder; the order is loaded first so readFromCursor can attach
				// it, at the cost of one extra query.
				_order = _dao.getOrder(cursor.getInt(22));
				SettingsDao.readFromCursor(settings, cursor, _order);
			}
		} catch (Exception ex) {
			Logger.logError("Error calling SettingsEntityDAO.get Method params: " + Arrays.toString(new Object[] { key }), ex);
		} finally {
			Utilities.getInstance().closeCursor(cursor);
		}
		return settings;
	}

	/**
	 * Fills the entity from the cursor's current row by position; positions 14, 15 and 21 are not
	 * read.
	 */
	private static void readFromCursor(SettingsEntity settings, Cursor cursor, OrderEntity order) {
		settings.Z_PK = cursor.getInt(0);
		settings.customerEmail = cursor.getString(1);
		// Integer flags read true for any value above 0, so 0 or a negative value reads false.
		settings.customerEmailSubscribe = cursor.getInt(2) > 0;
		settings.customerFirstName = cursor.getString(3);
		settings.customerLastName = cursor.getString(4);
		settings.customerPhone = cursor.getString(5);
		settings.customerTextMessageAllowed = cursor.getInt(6) > 0;
		settings.delivery = cursor.getInt(7) > 0;
		settings.deliveryApt = cursor.getString(8);
		settings.deliveryCity = cursor.getString(9);
		settings.deliveryState = cursor.getString(10);
		settings.deliverySreet = cursor.getString(11);
		settings.deliveryZip = cursor.getString(12);
		settings.key = cursor.getString(13);
		settings.paymentCardType = cursor.getString(16);
		settings.paymentExpMonth = cursor.getInt(17);
		settings.paymentExpYear = cursor.getInt(18);
		settings.paymentMethod = cursor.getString(19);
		settings.paymentRememberCard = cursor.getInt(20) > 0;
		settings.order = order;

		// Each mapped row queries the store again by its Zstore id.
		StoreEntityDao storeEntityDao = new StoreEntityDao();
		settings.store = storeEntityDao.findById(cursor.getInt(23));

		settings.serverUpdateNeeded = cursor.getInt(24) > 0;
		settings.deliveryInstructions = cursor.getString(25);
		settings.dropOffLocationKey = cursor.getString(26);
		settings.dropOffTime = cursor.getInt(27);
		settings.shippingMethod = cursor.getString(28);
		settings.autoHelp = cursor.getInt(29) > 0;
		settings.autoScroll = cursor.getInt(30) > 0;
		settings.bump = cursor.getInt(31) > 0;
		settings.expressCheckout = cursor.getInt(32) > 0;
		settings.flags = cursor.getString(33);
		settings.sounds = cursor.getInt(34) > 0;
		settings.storeSourceForNewOrder = cursor.getInt(35);
		settings.paymentCardStoreKeys = cursor.getString(36);
		settings.isPaymentCardEncrypted = cursor.getInt(37) > 0;
	}

	/**
	 * Every stored settings row, for the entity explorer's list (called by reflection).
	 */
	public final List<SettingsEntity> getAll() {
		List<SettingsEntity> all = new ArrayList<SettingsEntity>();
		// Runs one findByPk per distinct Z_PK, so n rows cost n lookups plus each row's store
		// query, and their orders stay null.
		for (int pk : distinctIntegers(db, tableName, "Z_PK"))
			all.add(findByPk(pk));
		return all;
	}
}
