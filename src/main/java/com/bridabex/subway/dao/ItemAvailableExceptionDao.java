/*
 * Reads and clears the ZItemAvailableException table, which records for each item key whether the
 * item is disabled, linked to a store exceptions row. fetchAll loads every row in one query, and
 * getAll just delegates to it.
 */
package com.bridabex.subway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.ItemAvailableExceptionEntity;
import com.bridabex.subway.entities.StoreExceptionsEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class ItemAvailableExceptionDao extends BaseDao {
    private final static String[] COLUMNS = {
        "Z_PK",
        "ZitemKey",
        "Zdisabled",
        "ZstoreExceptions"
    };

    private String tableName = "ZItemAvailableException";
    private SQLiteDatabase database;

    public ItemAvailableExceptionDao() {
        this.database = SubwayApplication.getDataManager().getDatabase();
    }

    public final List<ItemAvailableExceptionEntity> fetchAll() {
        List<ItemAvailableExceptionEntity> items = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.query(true, tableName, COLUMNS, null, null, null, null, null, null);
            int count = c.getCount();
            if(count > 0) {
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    ItemAvailableExceptionEntity entity = new ItemAvailableExceptionEntity();
                    entity.Z_PK = c.getInt(0);
                    entity.itemKey = c.getString(1);
                    // Zdisabled is stored as an integer and any positive value counts as disabled,
                    // e.g. 1 or 2 give true and 0 gives false.
                    entity.disabled = c.getInt(2) > 0;
                    // Only the key of the linked store exceptions row is filled in; its other
                    // fields keep their defaults.
                    entity.storeExceptions = new StoreExceptionsEntity();
                    entity.storeExceptions.Z_PK = c.getInt(3);
                    items.add(entity);

                    c.moveToNext();
                }
            }
        } catch (Exception exc) {
            // Errors are logged, not thrown, and the rows read before the failure are still
            // returned, so an empty list can mean either no rows or a failed query.
            Logger.logError("Error calling " + "ItemAvailableExceptionEntityDAO.loadItemAvailableException" + " Method params: ", exc);
        } finally {
            Utilities.getInstance().closeCursor(c);
        }
        return items;
    }

    public final void deleteAll() {
        // A null where clause removes every row in the table.
        database.delete(tableName, null, null);
    }

    /**
     * Every stored item available exception, for the entity explorer's list (called by reflection).
     */
    public final List<ItemAvailableExceptionEntity> getAll() {
        return fetchAll();
    }
}
