/*
 * Maps StoreItemCollectionEntity objects to and from the ZStoreItemCollectionEntity table, storing
 * the three timestamps as ISO 8601 strings and the stale flag as an integer. Reads build each
 * entity by position from the columns array. BaseDao's generic fetchFirstWithPredicate is routed
 * to findFirstWhere. Failure handling differs by method: update, findById and findAll log errors
 * and carry on, while insert and findFirstWhere have no catch and let exceptions reach the caller.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreItemCollectionDao extends BaseDao {
    private String tableName = "ZStoreItemCollectionEntity";
    private SQLiteDatabase database;
    /**
     * Every reader indexes the cursor in this order: 0 Z_PK, 1 key, 2 modification time, 3 name, 4
     * updated-on, 5 checked time, 6 stale, 7 mode.
     */
    private static final String[] columns = {
            "Z_PK",
            "Zkey",
            "ZmodificationTime",
            "Zname",
            "ZupdatedOn",
            "ZcheckedTime",
            "Zstale",
            "Zmode", };
    
    /**
     * The handle is fetched once; closing the DatabaseManager later does not refresh it here.
     */
    public StoreItemCollectionDao() {
        database = SubwayApplication.getDataManager().getDatabase();
    }

    /**
     * Lets callers that hold only a BaseDao run a WHERE lookup on this table.
     */
    @Override
    public final SubwayEntity fetchFirstWithPredicate(String selection, String[] selectionArgs) {
        return findFirstWhere(selection, selectionArgs);
    }

    private static ContentValues toContentValues(StoreItemCollectionEntity entity, boolean withId) {
        ContentValues contentValues = new ContentValues();

        if (withId) {
            contentValues.put("Z_PK", entity.Z_PK);
        } else {
            contentValues.putNull("Z_PK");
        }

        contentValues.put("Zkey", entity.key);

        // A modification time that is null or equal to the empty string leaves the column out, so
        // an update keeps the stored value.
        if (entity.modificationTime != null && !entity.modificationTime.equals("")) {
            contentValues.put("ZmodificationTime", DateUtils.formatIso8601(entity.modificationTime));
        }

        contentValues.put("Zname", entity.name);

        // The other two timestamps are also written only when set, with the same effect on
        // updates.
        if (entity.updatedOn != null) {
            contentValues.put("ZupdatedOn", DateUtils.formatIso8601(entity.updatedOn));
        }

        if (entity.checkedTime != null) {
            contentValues.put("ZcheckedTime", DateUtils.formatIso8601(entity.checkedTime));
        }

        // The boolean is stored as an integer and read back as getInt(6) > 0.
        contentValues.put("Zstale", entity.stale);
        contentValues.put("Zmode", entity.mode);

        return contentValues;
    }

    /**
     * Insert an entity into the database
     */
    public final void insert(StoreItemCollectionEntity entity) {
        // There is no check on an existing key: the null Z_PK lets the database assign a new one,
        // and a failed insert stores -1.
        ContentValues contentValues = toContentValues(entity, false);

        entity.Z_PK = (int) database.insert(tableName, null, contentValues);
    }

    /**
     * Update an existing entity in the database
     */
    public final void update(StoreItemCollectionEntity entity) {
        ContentValues contentValues = toContentValues(entity, true);

        // Failures are logged and not rethrown, so the caller cannot tell a failed update from one
        // that succeeded.
        try {
            database.update(tableName, contentValues, "Z_PK = ?", new String[] {
                String.valueOf(entity.Z_PK)
            });

        } catch (Exception exception) {
            Logger.logError("Error calling StoreItemCollectionEntityDAO.update Method params: " + Arrays.toString(new Object[] {
                entity
            }), exception);
        }
    }

    /**
     * Find an object using its id
     */
    public final StoreItemCollectionEntity findById(int id) {
        Cursor cursor = null;
        StoreItemCollectionEntity returnValue = null;

        try {
            cursor = database.query(true, tableName, columns, "Z_PK = ?", new String[] {
                String.valueOf(id)
            }, null, null, null, null);

            // When no row has that id the result stays null, as it does for any read error caught
            // below.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Stale comes back true for any positive stored integer.
                returnValue = new StoreItemCollectionEntity(cursor.getInt(0), cursor.getString(1), DateUtils.parseIso8601DateTime(cursor.getString(2)), cursor.getString(3), DateUtils.parseIso8601DateTime(cursor.getString(4)), DateUtils.parseIso8601DateTime(cursor.getString(5)), cursor.getInt(6) > 0, cursor.getString(7));
            }
        } catch (Exception exception) {
            Logger.logError("Error calling StoreItemCollectionEntityDAO.get Method params: " + Arrays.toString(new Object[] {
                id
            }), exception);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return returnValue;
    }

    /**
     * Find an object in database using the provided WHERE clause
     *
     * @param selection: The SQL Where
     * @param selectionArgs: The Where parameters
     */
    public final StoreItemCollectionEntity findFirstWhere(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        StoreItemCollectionEntity returnValue = null;

        try {
            // Without an ORDER BY, the first row is whichever one SQLite returns first; a null
            // selection matches every row.
            cursor = database.query(true, tableName, columns, selection, selectionArgs, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                returnValue = new StoreItemCollectionEntity(cursor.getInt(0), cursor.getString(1), DateUtils.parseIso8601DateTime(cursor.getString(2)), cursor.getString(3), DateUtils.parseIso8601DateTime(cursor.getString(4)), DateUtils.parseIso8601DateTime(cursor.getString(5)), cursor.getInt(6) > 0, cursor.getString(7));
            }
        } finally {
            // Only the cursor is cleaned up here; query and parse errors go to the caller.
            Utilities.getInstance().closeCursor(cursor);
        }
        return returnValue;
    }

    /**
     * Queries the database and return a list of all entities
     */
    public final List<?> findAll() {
        Cursor cursor = null;
        List<StoreItemCollectionEntity> storeItemCollectionEntities = new ArrayList<StoreItemCollectionEntity>();

        try {
            cursor = database.query(true, tableName, columns, null, null, null, null, null, null);

            // An empty table skips the loop and returns an empty list.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    StoreItemCollectionEntity item = new StoreItemCollectionEntity(cursor.getInt(0), cursor.getString(1), DateUtils.parseIso8601DateTime(cursor.getString(2)), cursor.getString(3), DateUtils.parseIso8601DateTime(cursor.getString(4)), DateUtils.parseIso8601DateTime(cursor.getString(5)), cursor.getInt(6) > 0, cursor.getString(7));
                    storeItemCollectionEntities.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            // If a row fails to parse, the rows read before it are still returned.
            Logger.logError("Error calling StoreItemCollectionEntityDAO.getAll Method params: ", exception);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return storeItemCollectionEntities;
    }

    /**
     * Every stored store item collection, for the entity explorer's list (called by reflection).
     */
    public final List<?> getAll() {
        // Returns the same list as findAll, including the partial list after an error.
        return findAll();
    }
}
