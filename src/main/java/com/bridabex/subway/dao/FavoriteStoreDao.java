/*
 * Stores favorite stores in the ZFavoriteStoreEntity SQLite table, turning rows into
 * FavoriteStoreEntity objects and back. Each row carries a synchronized flag stored as 0 or 1.
 * markAllSynchronized sets the flag on every row and deleteSynchronized removes the flagged rows,
 * so only favorites inserted afterward with the flag clear survive both calls. The read methods
 * log any exception and return what they have, an empty list or null, rather than throwing, and
 * each closes its cursor in a finally block.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.FavoriteStoreEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoriteStoreDao extends BaseDao {
    private String tableName = "ZFavoriteStoreEntity";
    /**
     * The read methods fetch by index in this order: 0 is Z_PK, 2 the ISO 8601 time, 4 the store
     * reference and 5 the synchronized flag.
     */
    private static final String[] columns = new String[] { "Z_PK", "Zkey", "ZtimeAdded", "ZstoreKey", "Zstore", "ZisSynchronized" };
    private SQLiteDatabase database;

    public FavoriteStoreDao() {
        // The database handle is captured once here, so the application's data manager must
        // already hold a database when the DAO is built.
        database = SubwayApplication.getDataManager().getDatabase();
    }
    
    public List<FavoriteStoreEntity> getAll() {
        List<FavoriteStoreEntity> results = new ArrayList<FavoriteStoreEntity>();

        Cursor cursor = null;
        try {

            cursor = database.query(true, tableName, columns, null, null, null,null, null, null);
            int numOfRows = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {
   
                String timeAdded = cursor.getString(2);
                // Each favorite also costs a StoreEntityDao lookup of its store, using the id in
                // column 4.
                FavoriteStoreEntity entity = new FavoriteStoreEntity(cursor.getInt(0), cursor.getString(1),
                        DateUtils.parseIso8601DateTime(timeAdded), cursor.getString(3),
                        new StoreEntityDao().findById(cursor.getInt(4)), cursor.getInt(5) > 0);
                results.add(entity);


                cursor.moveToNext();
            }
        }
        catch (Exception ex) {
            Logger.logError("Error calling FavoriteStoreEntityDAO.getAll Method params: " + Arrays.toString(new Object[0]), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        
        return results;
    }
    
    public void insert(FavoriteStoreEntity entity) {
        ContentValues values = new ContentValues();
        
        // A null primary key lets SQLite assign the row id, which insert then returns.
        values.putNull("Z_PK");
        values.put("Zkey", entity.key);
        values.put("ZtimeAdded", DateUtils.formatIso8601(entity.timeAdded));
        values.put("ZstoreKey", entity.storeKey);
        // Only the store's Z_PK is stored, so entity.store must be set and should already have its
        // key.
        values.put("Zstore", entity.store.Z_PK);
        values.put("ZisSynchronized", entity.isSynchronized ? 1 : 0);

        // The new row id is copied onto the entity so delete can match it later; Android's insert
        // returns -1 when the row cannot be written.
        entity.Z_PK = (int)database.insert(tableName, null, values);
    }
    
    public void delete(FavoriteStoreEntity entity) {
        Logger.logVerbose("FavoriteStoreEntityDAO.delete");
        // Rows are matched by Z_PK alone; the entity's other fields are not consulted.
        String[] pk = new String[] {String.valueOf(entity.Z_PK) };
        database.delete(tableName, "Z_PK= ?", pk);
    }
    
    public FavoriteStoreEntity getByPrimaryKey(int primaryKey) {
        FavoriteStoreEntity entity = null;
        
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] { String.valueOf(primaryKey) };
            cursor = database.query(true, tableName, columns, "Z_PK = ?", selectionArgs, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // The store itself is not loaded here
                entity = new FavoriteStoreEntity(cursor.getInt(0), cursor.getString(1),
                        DateUtils.parseIso8601DateTime(cursor.getString(2)), cursor.getString(3), null,
                        cursor.getInt(5) > 0);
            }
        }
        catch (Exception ex) {
            Logger.logError("Error calling FavoriteStoreEntityDAO.get Method params: " + Arrays.toString(new Object[] { primaryKey }), ex);
        }
        finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        
        return entity;
    }

    /// Get the store keys for all of the favorites
    ///
    public List<String> getStoreKeys() {
        List<String> keys = new ArrayList<String>();

        Cursor cursor = null;
        try {
            String[] columns = new String[]{
                    "ZstoreKey" };

            // The distinct query collapses favorites that share a store key, so each key appears
            // once.
            cursor = database.query(true, tableName, columns, null, null, null, null, null, null);
            int numOfRows = cursor.getCount();
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {
                keys.add(cursor.getString(0));
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            Logger.logError("Error calling FavoriteStoreEntityDAO.keysOfFavoriteStores Method params: " + Arrays.toString(new Object[0]), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return keys;
    }

    /**
     * Deletes all of the favorite stores that are marked as synchronized
     */
    public void deleteSynchronized() {
        try {
            // Rows whose flag is 0 are kept, so favorites added since the last markAllSynchronized
            // are not lost.
            database.delete(tableName, "(ZisSynchronized > 0)", null);
        } catch (Exception ex) {
            Logger.logError("Error calling FavoriteStoreEntityDAO.deleteAll Method params: " + Arrays.toString(new Object[0]), ex);
        }
    }

    /**
     * Marks all of the favorite stores as synchronized
     */
    public void markAllSynchronized()
    {
        ContentValues values = new ContentValues();
        values.put("ZisSynchronized", 1);
        try {
            // With no where clause, every row in the table gets the flag, including rows inserted
            // with it clear.
            database.update(tableName, values, null, null);
        } catch (Exception ex) {
            Logger.logError("Error calling FavoriteStoreEntityDAO.setSynchronizedValueForAllFavoriteStores", ex);
        }
    }
}
