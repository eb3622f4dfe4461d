/*
 * Stores menu records in the ZMenuEntity SQLite table and rebuilds them as MenuEntity objects.
 * Insert and update write every column from the entity. The read paths all query the same column
 * array, build a MenuEntity from the first row by column position, and resolve the collection and
 * combo keys through StoreItemCollectionDao and ComboDao. getAll gathers distinct primary keys and
 * loads each one through fetchById. The database handle is taken once, when the object is built.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class MenuEntityDao extends BaseDao {

	private SQLiteDatabase database;
	private String tableName = "ZMenuEntity";
	/**
	 * The read paths read the cursor by position, so this order must match the MenuEntity
	 * constructor arguments. For example, index 10 is Zsic, which is resolved to a collection, and
	 * index 18 is Zcombo, which is resolved to a combo.
	 */
	private static final String[] columns = {
			"Z_PK",			
			"ZbuttonCategories",
			"ZcartColumnWidth",
			"ZcartImageReduction",
			"ZcartItemsPerRow",
			"Zdesc",
			"ZimageName",
			"Zkey",
			"Ztitle",
			"Ztype",
			"Zsic",
			"ZmenuItemCategories",
			"Zdisabled",
			"ZstartDate",
			"ZendDate",
			"Zversion",
			"ZdevOnly",
			"Zflags",
			"Zcombo",
			"ZupdateCommands"};
	
	public MenuEntityDao()
	{
		// The application's data manager must already hold an open database, because the handle is
		// not fetched again later.
		database = SubwayApplication.getDataManager().getDatabase();
	}

	@Override
	public final SubwayEntity fetchFirstWithPredicate(String where, String[] params) {
		// The where text and its arguments go straight to the query. The result is the first
		// matching row, or null when no row matches or the query fails.
		return queryFirst(where, params);
	}
	
	public final MenuEntity fetchByKeyAndCollection(String key,
			StoreItemCollectionEntity category) {
		// category must be non-null. Its Z_PK, turned into a string, binds the second placeholder.
		return queryFirst("Zkey = ? AND Zsic = ?", new String[]{key, String.valueOf(category.Z_PK)});
	}

	public final void insert(MenuEntity mii) {

		ContentValues values = new ContentValues();

		// Z_PK is passed as null instead of the entity's value. The row ID that the insert reports
		// is then copied back onto the entity.
		values.putNull("Z_PK");
		values.put("ZbuttonCategories", mii.buttonCategories);
		values.put("ZcartColumnWidth", mii.cartColumnWidth);
		values.put("ZcartImageReduction", mii.cartImageReduction);
		values.put("ZcartItemsPerRow", mii.cartItemsPerRow);
		values.put("Zdesc", mii.desc);
		values.put("ZimageName", mii.imageName);
		values.put("Zkey", mii.key);
		values.put("Ztitle", mii.title);
		values.put("Ztype", mii.type);
		// sic must be non-null, because only its primary key is stored.
		values.put("Zsic", mii.sic.Z_PK);
		values.put("ZmenuItemCategories", mii.menuItemCategories);
		// Booleans are stored as 1 or 0. The read paths turn them back with > 0.
		values.put("Zdisabled", mii.disabled ? 1 : 0);
		values.put("ZstartDate", mii.startDate);
		values.put("ZendDate", mii.endDate);
		values.put("Zversion", mii.version);
		values.put("ZdevOnly", mii.devOnly ? 1 : 0);
		values.put("Zflags", mii.flags);
		// A missing combo is stored as SQL NULL. When it is read back, the cursor gives 0 for that
		// NULL, so ComboDao is asked for key 0.
		values.put("Zcombo", mii.combo != null ? mii.combo.Z_PK : null);
		values.put("ZupdateCommands", mii.updateCommands);

		// SQLiteDatabase.insert returns -1 when the row is not inserted, so -1 would then become
		// the entity's Z_PK.
		long insertID = database.insert(tableName, null, values);

		mii.Z_PK = (int) insertID;
	}

	public final void update(MenuEntity mii) {

		ContentValues values = new ContentValues();

		values.put("Z_PK", mii.Z_PK);
		values.put("ZbuttonCategories", mii.buttonCategories);
		values.put("ZcartColumnWidth", mii.cartColumnWidth);
		values.put("ZcartImageReduction", mii.cartImageReduction);
		values.put("ZcartItemsPerRow", mii.cartItemsPerRow);
		values.put("Zdesc", mii.desc);
		values.put("ZimageName", mii.imageName);
		values.put("Zkey", mii.key);
		values.put("Ztitle", mii.title);
		values.put("Ztype", mii.type);
		values.put("Zsic", mii.sic.Z_PK);
		values.put("ZmenuItemCategories", mii.menuItemCategories);
		values.put("Zdisabled", mii.disabled ? 1 : 0);
		values.put("ZstartDate", mii.startDate);
		values.put("ZendDate", mii.endDate);
		values.put("Zversion", mii.version);
		values.put("ZdevOnly", mii.devOnly ? 1 : 0);
		values.put("Zflags", mii.flags);
		values.put("Zcombo", mii.combo != null ? mii.combo.Z_PK : null);
		values.put("ZupdateCommands", mii.updateCommands);

		try {
			// The row is matched by the entity's own Z_PK. If no row has that key, nothing changes
			// and no error is reported.
			String whereClause = "Z_PK = ?";
			String[] whereArgs = {String.valueOf(mii.Z_PK)};
			
			database.update(tableName, values, whereClause, whereArgs);
		}
		catch(Exception ex)
		{
			// Failures are logged and not rethrown, so the caller cannot tell that the update
			// failed.
			Logger.logError("Error calling MenuEntityDAO.update Method params: " + Arrays.toString(new Object[] {mii}), ex);
		}
	}
	
	public final MenuEntity fetchById(int id) {
		StoreItemCollectionDao scDao = new StoreItemCollectionDao();
		ComboDao cDao = new ComboDao();
		
		Cursor cursor = null;
		MenuEntity obj = null;
		
		try{
			String whereClause = "Z_PK = ?";
			String[] whereArgs = {String.valueOf(id)};
			
			cursor = database.query(true, tableName, columns, whereClause, whereArgs, null, null, null, null);
			
			// An empty result leaves obj null, and null is returned.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
			
				// Each row triggers two more lookups, one through the collection DAO and one
				// through the combo DAO.
				obj = new MenuEntity(cursor.getInt(0),
					cursor.getString(1),
					cursor.getInt(2),
					cursor.getDouble(3),
					cursor.getInt(4),
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7),
					cursor.getString(8),
					cursor.getString(9),
					scDao.findById(cursor.getInt(10)),
					cursor.getString(11),
					cursor.getInt(12) > 0,
					cursor.getString(13),
					cursor.getString(14),
					cursor.getString(15),
					cursor.getInt(16) > 0,
					cursor.getString(17),
					cDao.get(cursor.getInt(18)),
					cursor.getString(19)
				);
			}
		} catch(Exception ex){
			Logger.logError("Error calling MenuEntityDAO.get Method params: " + Arrays.toString(new Object[] {id}), ex);
		} finally {
			// This runs on both success and failure. The cursor is still null here if the query
			// itself threw.
			Utilities.getInstance().closeCursor(cursor);
		}
		
		return obj;
	}

	public final MenuEntity fetchAssociatedMenu(String menuItemCategories) {
		StoreItemCollectionDao scDao = new StoreItemCollectionDao();
		ComboDao cDao = new ComboDao();
		
		Cursor cursor = null;
		MenuEntity obj = null;
		
		try{
			String whereClause = "ZmenuItemCategories LIKE ?";
			// The argument is wrapped for a substring match. For example, "12" matches "3,12,5"
			// and also "112". Any % or _ inside the argument also acts as a wildcard.
			String sacs = "%" + menuItemCategories + "%";
			String[] whereArgs = {sacs};
			
			// With no ORDER BY, the row that becomes "first" among several matches is not fixed.
			cursor = database.query(true, tableName, columns, whereClause, whereArgs, null, null, null, null);
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
			
				obj = new MenuEntity(cursor.getInt(0),
					cursor.getString(1),
					cursor.getInt(2),
					cursor.getDouble(3),
					cursor.getInt(4),
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7),
					cursor.getString(8),
					cursor.getString(9),
					scDao.findById(cursor.getInt(10)),
					cursor.getString(11),
					cursor.getInt(12) > 0,
					cursor.getString(13),
					cursor.getString(14),
					cursor.getString(15),
					cursor.getInt(16) > 0,
					cursor.getString(17),
					cDao.get(cursor.getInt(18)),
					cursor.getString(19)
				);
			}
		} catch(Exception ex){
			Logger.logError("Error calling MenuEntityDAO.getAssociatedMenu Method params: " + Arrays.toString(new Object[] {menuItemCategories}), ex);
		} finally {
			Utilities.getInstance().closeCursor(cursor);
		}
		
		return obj;
	}

	/**
	 * This is the shared single-row loader behind fetchFirstWithPredicate and
	 * fetchByKeyAndCollection. Lookup failures are caught and logged, and null is returned in that
	 * case.
	 */
	private MenuEntity queryFirst(String where, String[] params) {
		StoreItemCollectionDao sicDao = new StoreItemCollectionDao();
		ComboDao cDao = new ComboDao();
		
		Cursor cursor = null;
		MenuEntity obj = null;
		
		try{
			cursor = database.query(true, tableName, columns, where, params, null, null, null, null);
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
			
				obj = new MenuEntity(cursor.getInt(0),
					cursor.getString(1),
					cursor.getInt(2),
					cursor.getDouble(3),
					cursor.getInt(4),
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7),
					cursor.getString(8),
					cursor.getString(9),
					sicDao.findById(cursor.getInt(10)),
					cursor.getString(11),
					cursor.getInt(12) > 0,
					cursor.getString(13),
					cursor.getString(14),
					cursor.getString(15),
					cursor.getInt(16) > 0,
					cursor.getString(17),
					cDao.get(cursor.getInt(18)),
					cursor.getString(19)
				);
			}
		} catch(Exception ex){
			// Only the where text is logged, not its bound arguments.
			Logger.logError("Error calling MenuEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[] {where}), ex);
		} finally {
			Utilities.getInstance().closeCursor(cursor);
		}
		
		return obj;
	}

	/**
	 * Every stored menu, for the entity explorer's list (called by reflection).
	 */
	public final List<MenuEntity> getAll() {
		// Each key costs one query plus the nested collection and combo lookups. A key whose fetch
		// fails adds a null entry to the list.
		List<MenuEntity> all = new ArrayList<MenuEntity>();
		for (int pk : distinctIntegers(database, tableName, "Z_PK"))
			all.add(fetchById(pk));
		return all;
	}
}
