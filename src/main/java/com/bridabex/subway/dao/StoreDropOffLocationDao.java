/*
 * Writes, deletes and loads a store's drop-off locations in ZStoreDropOffLocationEntity, and hands
 * each location's schedules to StoreDropOffScheduleDao. insert writes the location and then its
 * schedules inside one transaction. loadDropOffLocations fills store.dropOffLocations and loads
 * the schedules of each location it adds. deleteByStore removes location rows by store key and
 * then deletes schedules for the locations the store object already holds. getAll builds a
 * placeholder store for each distinct Zstore key and reuses the load path.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.StoreDropOffLocationEntity;
import com.bridabex.subway.entities.StoreDropOffScheduleEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.Utilities;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/*
 * Data access for the drop off locations of a store.
 */
public class StoreDropOffLocationDao extends BaseDao {

	private SQLiteDatabase database;
	private String tableName = "ZStoreDropOffLocationEntity";
	
	/**
	 * Index 8, Zstore, is selected but not read; loaded locations are linked to the store object
	 * passed in instead.
	 */
	private static final String[] columns = { "Z_PK", "Zdesc", "Zdisabled", "Zkey", "Zlatitude", "Zlongitude", "Zname",
			"Zposition", "Zstore", "ZgroupName", "ZimageName", "Zmessage"};	
	
	public StoreDropOffLocationDao() {
		database = SubwayApplication.getDataManager().getDatabase();
	}
	
	/*
	 * Create a new record
	 */
	public final void insert(StoreDropOffLocationEntity newStoreDropOffLocation) {
		try {
			// If a schedule insert throws, setTransactionSuccessful is skipped and endTransaction
			// rolls back the location and any schedules already written.
			database.beginTransaction();
			ContentValues cv = new ContentValues();
			
			cv.putNull("Z_PK");
			cv.put("Zdesc", newStoreDropOffLocation.desc);
			cv.put("Zdisabled", newStoreDropOffLocation.disabled ? 1 : 0);
			cv.put("Zkey", newStoreDropOffLocation.key);
			cv.put("Zlatitude", newStoreDropOffLocation.latitude);
			cv.put("Zlongitude", newStoreDropOffLocation.longitude);
			cv.put("Zname", newStoreDropOffLocation.name);
			cv.put("Zposition", newStoreDropOffLocation.position);
			cv.put("Zstore", newStoreDropOffLocation.store.Z_PK);
			cv.put("ZgroupName", newStoreDropOffLocation.groupName);
			cv.put("ZimageName", newStoreDropOffLocation.imageName);
			cv.put("Zmessage", newStoreDropOffLocation.message);
			newStoreDropOffLocation.Z_PK = (int) database.insert(tableName, null, cv);

			// Schedules are written after the location so its new Z_PK exists. The schedule DAO
			// stores schedule.location.Z_PK, which equals that key only when the field refers to
			// this location object.
			for (StoreDropOffScheduleEntity storeDropOffScheduleEntity : newStoreDropOffLocation.schedules) {
				new StoreDropOffScheduleDao().insert(storeDropOffScheduleEntity);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/*
	 * Delete all records associated to the given store.
	 * The store's dropOffLocations prop should contain a list of
	 * the dropOffLocations' records to be deleted.
	 */
	public final void deleteByStore(StoreEntity store) {
		String id = String.valueOf(store.Z_PK);
		database.delete(tableName, "Zstore= ?", new String[] { id });
		
		// Schedules are found through the in-memory list, so the caller must load
		// store.dropOffLocations beforehand; schedules of locations missing from the list stay in
		// their table.
		for (StoreDropOffLocationEntity dropOffLocation : store.dropOffLocations ) {
			new StoreDropOffScheduleDao().deleteByLocation(dropOffLocation);
		}
	}

	/**
	 * Appends to store.dropOffLocations without clearing it, so loading the same store twice adds
	 * each location twice.
	 */
	public final void loadDropOffLocations (StoreEntity store) {
		Cursor cursor = null;
		
		try {
			String id = String.valueOf(store.Z_PK);
			cursor = database.query(true, tableName, columns, "Zstore = ?", new String[] { id }, null, null, null, null);
			
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				for (int i=0; i < count; i++) {
					StoreDropOffLocationEntity dropOffLocation = new StoreDropOffLocationEntity();
					dropOffLocation.Z_PK = cursor.getInt(0);
					dropOffLocation.desc = cursor.getString(1);
					dropOffLocation.disabled = (cursor.getInt(2) > 0);
					dropOffLocation.key = cursor.getString(3);
					dropOffLocation.latitude = cursor.getDouble(4);
					dropOffLocation.longitude = cursor.getDouble(5);
					dropOffLocation.name = cursor.getString(6);
					dropOffLocation.position = cursor.getInt(7);
					dropOffLocation.store = store;
					dropOffLocation.groupName = cursor.getString(9);
					dropOffLocation.imageName = cursor.getString(10);
					dropOffLocation.message = cursor.getString(11);
					
					store.dropOffLocations.add(dropOffLocation);
					
					// Runs one schedule query per location, filling that location's schedules
					// list.
					new StoreDropOffScheduleDao().loadSchedules(dropOffLocation);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// Errors are logged, and locations added before the failure remain on the store.
			Logger.logError(String.format("Error calling %s Method params: %s", "StoreDropOffLocationEntityDAO.loadDropOffLocations", Arrays.toString(new Object[] { store })), e);
		} finally {
			Utilities.getInstance().closeCursor(cursor);
		}
	}

	/**
	 * Every stored drop-off location, for the entity explorer's list (called by reflection).
	 */
	public final List<StoreDropOffLocationEntity> getAll() {
		List<StoreDropOffLocationEntity> all = new ArrayList<StoreDropOffLocationEntity>();
		for (int parentPk : distinctIntegers(database, tableName, "Zstore")) {
			// A store holding only its key is enough, because loading reads nothing but
			// store.Z_PK.
			StoreEntity parent = new StoreEntity();
			parent.Z_PK = parentPk;
			loadDropOffLocations(parent);
			all.addAll(parent.dropOffLocations);
		}
		return all;
	}
}
