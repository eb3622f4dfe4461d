/*
 * Writes, deletes and loads the schedule rows of one drop-off location in
 * ZStoreDropOffScheduleEntity, linked through the location's Z_PK in Zlocation.
 * StoreDropOffLocationDao calls insert inside its own transaction, deleteByLocation when removing
 * a store's locations, and loadSchedules for each location it loads. getAll builds a placeholder
 * location for each distinct Zlocation key and reuses loadSchedules.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.StoreDropOffLocationEntity;
import com.bridabex.subway.entities.StoreDropOffScheduleEntity;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.Utilities;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/*
 * Data access for the drop off schedules of a drop off location.
 */
public class StoreDropOffScheduleDao extends BaseDao {

	private SQLiteDatabase database;
	private String tableName = "ZStoreDropOffScheduleEntity";
	
	/**
	 * The order fixes the cursor indexes read in loadSchedules; Zlocation, at index 3, is selected
	 * but not read.
	 */
	private static final String[] columns = { "Z_PK", "ZdaysOfTheWeek", "Ztimes", "Zlocation" };		
	
	public StoreDropOffScheduleDao() {
		database = SubwayApplication.getDataManager().getDatabase();
	}
	
	/*
	 * Create a new record
	 */
	public final void insert(StoreDropOffScheduleEntity newPLCal) {
		ContentValues cv = new ContentValues();
		
		cv.putNull("Z_PK");
		cv.put("ZdaysOfTheWeek", newPLCal.daysOfTheWeek);
		cv.put("Ztimes", newPLCal.times);
		// The location must already be inserted so that its Z_PK is set; a Z_PK of 0 would link
		// the schedule to no stored location.
		cv.put("Zlocation", newPLCal.location.Z_PK);
		
		newPLCal.Z_PK = (int) database.insert(tableName, null, cv);	
	}
	
	/*
	 * Delete all records associated to the given location.
	 */
	public final void deleteByLocation(StoreDropOffLocationEntity location) {
		try {
			// When an outer transaction is open, as in a store-wide delete, this one nests inside
			// it and commits only with the outer one.
			database.beginTransaction();
			String id = String.valueOf(location.Z_PK);
			database.delete(tableName, "Zlocation= ?", new String[] { id });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Appends to location.schedules without clearing it, so loading the same location twice adds
	 * each schedule twice.
	 */
	public final void loadSchedules(StoreDropOffLocationEntity location) {
		Cursor cursor = null;
		
		try {
			String id = String.valueOf(location.Z_PK);
			cursor = database.query(true, tableName, columns, "Zlocation = ?", new String[] { id }, null, null, null, null);
			
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				for (int i=0; i < count; i++) {
					StoreDropOffScheduleEntity schedule = new StoreDropOffScheduleEntity();
					schedule.Z_PK = cursor.getInt(0);
					schedule.daysOfTheWeek = cursor.getString(1);
					schedule.times = cursor.getString(2);
					schedule.location = location;
					
					location.schedules.add(schedule);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// Errors are logged, and schedules added before the failure stay on the location.
			Logger.logError(String.format("Error calling %s Method params: %s", "StoreDropOffScheduleEntityDAO.loadDropSchedule", Arrays.toString(new Object[] { location })), e);
		} finally {
			Utilities.getInstance().closeCursor(cursor);
		}
	}

	/**
	 * Every stored drop-off schedule, for the entity explorer's list (called by reflection).
	 */
	public final List<StoreDropOffScheduleEntity> getAll() {
		List<StoreDropOffScheduleEntity> all = new ArrayList<StoreDropOffScheduleEntity>();
		for (int parentPk : distinctIntegers(database, tableName, "Zlocation")) {
			StoreDropOffLocationEntity parent = new StoreDropOffLocationEntity();
			// A location holding only its key is enough, because loadSchedules reads nothing else
			// from it.
			parent.Z_PK = parentPk;
			loadSchedules(parent);
			all.addAll(parent.schedules);
		}
		return all;
	}
}
