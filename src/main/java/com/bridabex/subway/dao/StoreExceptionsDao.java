/*
 * Reads and writes the per-store exception rows in ZStoreExceptions, each holding a store key and
 * strings of disabled and enabled item keys. findByStore loads a store's row and then has
 * ItemPriceExceptionDao attach its price exceptions. deleteByStore removes those price exceptions
 * and the rows themselves in one transaction. getAll walks every distinct store key and reuses
 * findByStore for each.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreExceptionsEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class StoreExceptionsDao extends BaseDao {
    private String tableName = "ZStoreExceptions";
    private SQLiteDatabase database;
    /**
     * Order matters: findByStore reads Z_PK at index 0 and the two key strings at indexes 2 and 3.
     */
    private static final String[] columns = {
            "Z_PK",
            "Zstore",
            "ZdisabledItemKeys",
            "ZenabledItemKeys", };

    /**
     * The database handle is taken once here and used for the life of this object.
     */
    public StoreExceptionsDao() {
        database = SubwayApplication.getDataManager().getDatabase();
    }

    /**
     * With withId false, Z_PK is put as null so the database picks the key on insert; update
     * passes true to write the existing key back.
     */
    private static ContentValues toContentValues(StoreExceptionsEntity entity, boolean withId) {
        ContentValues contentValues = new ContentValues();

        if (withId) {
            contentValues.put("Z_PK", entity.Z_PK);
        } else {
            contentValues.putNull("Z_PK");
        }

        // entity.store must be set, because its Z_PK is dereferenced here.
        contentValues.put("Zstore", entity.store.Z_PK);
        contentValues.put("ZdisabledItemKeys", entity.disabledItemKeys);
        contentValues.put("ZenabledItemKeys", entity.enabledItemKeys);

        return contentValues;
    }

    /**
     * Insert an entity into the database
     */
    public final void insert(StoreExceptionsEntity entity) {
        // This check runs only when Java assertions are enabled.
        assert entity.Z_PK == 0 : "Cannot insert a stored entity.";
        ContentValues contentValues = toContentValues(entity, false);

        // SQLiteDatabase.insert returns -1 on failure, and that value is then stored as the key.
        entity.Z_PK = (int) database.insert(tableName, null, contentValues);
    }

    /**
     * Update an existing entity in the database
     */
    public final void update(StoreExceptionsEntity entity) {
        assert entity.Z_PK != 0 : "Cannot update an entity not stored before.";
        ContentValues contentValues = toContentValues(entity, true);

        database.update(tableName, contentValues, "Z_PK= ?", new String[] {
                String.valueOf(entity.Z_PK)
        });
    }

    /**
     * delete the exceptions related to a storeEntity
     */
    public final void deleteByStore(StoreEntity storeEntity) {
        final String dao_localId = String.valueOf(storeEntity.Z_PK);
        // The store key is an int, so concatenating it yields a plain number in the SQL, such as
        // Zstore = 12.
        final String nested_select = "SELECT Z_PK FROM ZStoreExceptions WHERE Zstore = " + dao_localId;

        try {
            database.beginTransaction();
            // Price exception rows go first, found through the nested select while the exceptions
            // rows they point at still exist.
            final String deleteIPE = "DELETE  FROM ZItemPriceException WHERE ZstoreExceptions IN (" + nested_select + ")";
            Cursor cursor = database.rawQuery(deleteIPE, null);
            Logger.logVerbose("Amount of ItemPriceExceptions: " + cursor.getCount());
            cursor.close();

            final String deleteEntity = "DELETE  FROM ZStoreExceptions WHERE Zstore = " + dao_localId;
            cursor = database.rawQuery(deleteEntity, null);
            Logger.logVerbose("Amount of ZStoreExceptionEntity: " + cursor.getCount());
            cursor.close();
            // Reached only if both deletes ran; otherwise endTransaction rolls both of them back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The in-memory link is cleared only after the commit; an exception skips this line.
        storeEntity.exceptions = null;
    }

    /**
     * Get a storeExceptions related with a storeEntity
     */
    public final StoreExceptionsEntity findByStore(StoreEntity store) {
        // This is a thrown AssertionError, not an assert, so it fires in every build; getAll
        // reaches it for any stored Zstore value of 0.
        if (store.Z_PK == 0) { throw new AssertionError("Cannot lookup exceptions for a store not stored into db."); }
        Cursor cursor = null;
        StoreExceptionsEntity returnValue = null;

        try {
            cursor = database.query(true, tableName, columns, "Zstore = ?", new String[] {
                String.valueOf(store.Z_PK)
            }, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first matching row is used, and the store object passed in becomes the
                // entity's store.
                returnValue = new StoreExceptionsEntity(cursor.getInt(0), store, cursor.getString(2), cursor.getString(3));
                //Relationships
                ItemPriceExceptionDao itemPriceExceptionDao = new ItemPriceExceptionDao();
                itemPriceExceptionDao.loadForStore(returnValue);
            }
        } catch (Exception exception) {
            // Any failure, including one while loading the price exceptions, is logged and yields
            // null.
            returnValue = null;
            Logger.logError("Error calling StoreExceptionsEntityDAO.get Method params: " + Arrays.toString(new Object[] {
                store
            }), exception);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return returnValue;
    }

    /**
     * Every stored store exceptions row, for the entity explorer's list (called by reflection).
     */
    public final List<StoreExceptionsEntity> getAll() {
        List<StoreExceptionsEntity> all = new ArrayList<StoreExceptionsEntity>();
        // Each parent is a stub StoreEntity holding only its key, and that stub is the store the
        // returned entities point at; keys whose row cannot be read are left out.
        for (int parentPk : distinctIntegers(database, tableName, "Zstore")) {
            StoreEntity parent = new StoreEntity();
            parent.Z_PK = parentPk;
            StoreExceptionsEntity exceptions = findByStore(parent);
            if (exceptions != null)
                all.add(exceptions);
        }
        return all;
    }
}
