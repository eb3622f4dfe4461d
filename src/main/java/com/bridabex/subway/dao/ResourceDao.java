/*
 * Reads and writes resource rows, each one a key, value and code attached to a store item
 * collection through its Zsic column. A single lazily created instance is shared, and it holds the
 * database it took at creation. Lookups go through fetchFirst or fetchWithPredicate, which turn
 * rows into entities with fromCursor. fromCursor reuses the caller's collection when one is given
 * and otherwise loads it by key. save chooses insert or update depending on whether Z_PK is still
 * 0, and migrateTable moves rows from ZResourceEntityMigrate into ZResourceEntity once the whole
 * migration table has been read.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.ResourceEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ResourceDao extends BaseDao {

    /**
     * Index order matters, because fromCursor reads key, value, code and collection key from
     * positions 1 to 4.
     */
    private static final String[] columns = new String[]{"Z_PK", "Zkey", "Zvalue", "Zcode", "Zsic"};
    private static ResourceDao instance;
    private SQLiteDatabase database;

    private ResourceDao() {
        this.database = SubwayApplication.getDataManager().getDatabase();
    }

    public static ResourceDao getInstance() {
        // The instance is created on the first call, and later calls return the same instance and
        // database.
        if (instance == null) {
            instance = new ResourceDao();
        }

        return instance;
    }

    private static ContentValues toContentValues(ResourceEntity resource, boolean withPk) {
        ContentValues initialValues = new ContentValues();
        if (withPk) {
            initialValues.put("Z_PK", resource.Z_PK);
        } else {
            initialValues.putNull("Z_PK");
        }

        initialValues.put("Zkey", resource.key);
        initialValues.put("Zvalue", resource.value);
        initialValues.put("Zcode", resource.code);
        // resource.sic must be set, because only its Z_PK is stored.
        initialValues.put("Zsic", resource.sic.Z_PK);
        return initialValues;
    }

    private void insert(ResourceEntity resource) {
        ContentValues values = toContentValues(resource, false);
        // SQLiteDatabase.insert returns -1 on failure, and that value then becomes this resource's
        // Z_PK.
        resource.Z_PK = (int)database.insert("ZResourceEntity", null, values);
    }

    public final ResourceEntity findByKeyAndCollection(String key, StoreItemCollectionEntity storeItemCollection) {
        // Passing the collection lets fromCursor attach it directly instead of reloading it by
        // key.
        return fetchFirst("Zkey = ? AND Zsic = ?", new String[]{key, String.valueOf(storeItemCollection.Z_PK)}, storeItemCollection);
    }

    private ResourceEntity fetchFirst(String predicate, String[] arguments, StoreItemCollectionEntity storeItemCollection) {
        Cursor cursor = null;
        ResourceEntity entity = null;
        try {
            cursor = this.database.query(true, "ZResourceEntity", columns, predicate, arguments, null, null, null, null);
            // Returns null when nothing matches or when the query fails, and a failure is only
            // logged.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                entity = ResourceDao.fromCursor(cursor, storeItemCollection);
            }
        } catch (Exception ex) {
            Logger.logError("Error calling MenuItemVariantEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[]{predicate}), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return entity;
    }

    public final List<ResourceEntity> findByCollection(StoreItemCollectionEntity sic) {
        return fetchWithPredicate("Zsic = ?", new String[]{String.valueOf(sic.Z_PK)}, sic, "ZResourceEntity");
    }

    /**
     * The table name is a parameter so that migrateTable can read the migration table with the
     * same columns, and a null predicate selects every row.
     */
    private List<ResourceEntity> fetchWithPredicate(String predicate, String[] arguments, StoreItemCollectionEntity storeItemCollection, String tableName) {
        List<ResourceEntity> entities = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.database.query(true, tableName, columns, predicate, arguments, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The do-while starts on the first row and stops once moveToNext moves past the
                // last one.
                do {
                    entities.add(ResourceDao.fromCursor(cursor, storeItemCollection));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // After an error the rows read so far are still returned, which is why migrateTable
            // compares counts before it trusts the list.
            Logger.logError("Error calling fetchWithPredicate Method params: " + Arrays.toString(new Object[]{predicate}), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return entities;
    }

    private static ResourceEntity fromCursor(Cursor cursor, StoreItemCollectionEntity storeItemCollection) {
        ResourceEntity entity = new ResourceEntity();

        entity.Z_PK = cursor.getInt(0);
        entity.key = cursor.getString(1);
        entity.value = cursor.getString(2);
        entity.code = cursor.getString(3);
        // With no collection supplied, each row costs one StoreItemCollectionDao lookup by its
        // Zsic value.
        entity.sic = storeItemCollection != null ? storeItemCollection : new StoreItemCollectionDao().findById(cursor.getInt(4));

        return entity;
    }

    public final void save(ResourceEntity resource) {
        // A Z_PK of 0 marks an unsaved resource. Any other value rewrites that row, and update
        // errors are logged but not thrown.
        if (resource.Z_PK != 0) {
            ContentValues values = toContentValues(resource, true);
            try {
                database.update("ZResourceEntity", values, "Z_PK = ?", new String[]{String.valueOf(resource.Z_PK)});
            } catch (Exception ex) {
                Logger.logError("Error calling MenuItemVariantEntityDAO.update Method params: " + Arrays.toString(new Object[]{resource}), ex);
            }
        } else {
            insert(resource);
        }
    }

    // Copies all rows of the migration table into ZResourceEntity, then drops the migration table.
    public final void migrateTable() {
        boolean hasTable = hasMigrationTable();
        if (hasTable) {
            Logger.logError("Migrating resources table");
            // A null collection makes fromCursor load each row's collection from its Zsic key,
            // which toContentValues needs when the row is inserted again.
            List<ResourceEntity> toMigrate = fetchWithPredicate(null, null, null, "ZResourceEntityMigrate");
            // The read above used distinct, so the expected count is also taken over distinct
            // rows. For example, 40 distinct rows against a read that stopped at 25 gives 25 !=
            // 40, and the table is left untouched.
            long expected = DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM (SELECT DISTINCT Z_PK, Zkey, Zvalue, Zcode, Zsic FROM ZResourceEntityMigrate)", null);
            if (toMigrate.size() != expected) {
                Logger.logError("Migration table not fully read, keeping it for the next start");
                return;
            }
            // The inserts and the drop commit together. If anything throws, endTransaction runs
            // without setTransactionSuccessful and rolls everything back, leaving the migration
            // table for another attempt.
            database.beginTransaction();
            try {
                for (ResourceEntity item : toMigrate) {
                    Logger.logError("  Inserting in ZResourceEntity resource=%s", item.key);
                    // The old key is discarded, because insert writes the row with a NULL key and
                    // stores the newly assigned one back in Z_PK.
                    item.Z_PK = 0;
                    this.insert(item);
                }
                database.execSQL("DROP TABLE IF EXISTS ZResourceEntityMigrate;");
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    private boolean hasMigrationTable() {
        Cursor cursor = null;
        boolean hasResources;

        try {
            cursor = database.rawQuery("SELECT 1 FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "ZResourceEntityMigrate"});
            // moveToFirst is true only if sqlite_master lists a table with that name. Exceptions
            // are not caught here and reach migrateTable's caller.
            hasResources = cursor.moveToFirst();
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return hasResources;
    }
}
