/*
 * Persists SIC levels in ZSICLevelEntity, and stores their links to store item collections as
 * pairs of keys in ZSICLevelWithStoreItemCollection. Date fields are written as ISO 8601 text
 * through DateUtils and parsed back on read. Loading a level through fetchFirstWithPredicate also
 * loads each linked collection via StoreItemCollectionDao, and linkLevels adds link rows only for
 * pairs not yet present. Both sides of a link must already be stored, and the code enforces this
 * by throwing AssertionError on a zero Z_PK.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.SICLevelEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SICLevelDao extends BaseDao {

    /**
     * Position order matters, because the reader parses indexes 3, 5 and 6 as dates and passes all
     * seven values to the SICLevelEntity constructor in this order.
     */
    private static final String[] levelColumns = new String[]{"Z_PK", "Zdata", "Zkey", "ZmodificationTime", "Zname", "ZupdatedOn", "ZprocessedOn"};
    /**
     * Each link row pairs a collection key (Zsic, index 1) with a level key (ZsicLevel, index 2).
     */
    private static final String[] linkColumns = new String[]{"Z_PK", "Zsic", "ZsicLevel"};
    private SQLiteDatabase database;

    public SICLevelDao() {
        database = SubwayApplication.getDataManager().getDatabase();
    }

    /**
     * Overrides the base lookup so that callers holding a BaseDao get a SICLevelEntity with its
     * collections filled in.
     */
    @Override
    public final SubwayEntity fetchFirstWithPredicate(String predicate, String[] arguments) {
        return fetchFirstWithPredicate6(predicate, arguments);
    }

    private static ContentValues toContentValues(SICLevelEntity sicLevelEntity, boolean withPk) {
        ContentValues values = new ContentValues();
        if (withPk) {
            values.put("Z_PK", sicLevelEntity.Z_PK);
        } else {
            values.putNull("Z_PK");
        }
        values.put("Zdata", sicLevelEntity.data);
        values.put("Zkey", sicLevelEntity.key);
        // All three dates go through the same formatter, so the reader can parse each of them with
        // parseIso8601DateTime.
        values.put("ZmodificationTime", DateUtils.formatIso8601(sicLevelEntity.modificationTime));
        values.put("Zname", sicLevelEntity.name);
        values.put("ZupdatedOn", DateUtils.formatIso8601(sicLevelEntity.updatedOn));
        values.put("ZprocessedOn", DateUtils.formatIso8601(sicLevelEntity.processedOn));

        return values;
    }

    public final void update(SICLevelEntity sicLevelEntity) {
        // Only stored levels can be updated. A zero key throws AssertionError even when assertions
        // are disabled, because the error is thrown explicitly.
        if (sicLevelEntity.Z_PK == 0) {
            throw new AssertionError("Cannot update a non-stored object!");
        }

        ContentValues values = toContentValues(sicLevelEntity, true);
        database.update("ZSICLevelEntity", values, "Z_PK = ?", new String[]{String.valueOf(sicLevelEntity.Z_PK)});
    }

    public final void save(SICLevelEntity sicLevelEntity) {
        // A zero key means the level is not stored yet, so the row is inserted with a NULL key and
        // the assigned id (or -1 on failure) is written back. Otherwise update rewrites every
        // column.
        if (sicLevelEntity.Z_PK == 0) {
            if (sicLevelEntity.Z_PK != 0) {
                throw new AssertionError("Cannot insert an already stored object!");
            }

            ContentValues values = toContentValues(sicLevelEntity, false);
            sicLevelEntity.Z_PK = (int)database.insert("ZSICLevelEntity", null, values);
        } else {
            update(sicLevelEntity);
        }
    }

    private SICLevelEntity fetchFirstWithPredicate6(String predicate, String[] arguments) {
        Cursor cursor = null;
        SICLevelEntity entity = null;
        try {
            cursor = this.database.query(true, "ZSICLevelEntity", levelColumns, predicate, arguments, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first matching row is turned into an entity, and the method returns
                // null when none matches or the query fails.
                entity = new SICLevelEntity(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        DateUtils.parseIso8601DateTime(cursor.getString(3)),
                        cursor.getString(4),
                        DateUtils.parseIso8601DateTime(cursor.getString(5)),
                        DateUtils.parseIso8601DateTime(cursor.getString(6)));

                // The entity already exists at this point, so if loading its collections throws,
                // the catch logs the error and the level is returned without collections.
                entity.storeItemCollections = fetchStoreItemCollections(entity);
            }
        } catch (Exception ex) {
            Logger.logError("Error calling SICLevelEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[]{predicate, arguments}), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return entity;
    }

    private List<StoreItemCollectionEntity> fetchStoreItemCollections(SICLevelEntity sicLevel) {
        // Links are found by the level's key, so a level that was never stored cannot have any.
        if (sicLevel.Z_PK == 0) {
            throw new AssertionError("SICLevel should be in db.");
        }

        Cursor cursor = null;
        List<StoreItemCollectionEntity> collections = new ArrayList<>();
        try {
            cursor = this.database.query(
                    true,
                    "ZSICLevelWithStoreItemCollection",
                    linkColumns,
                    "ZsicLevel = ?",
                    new String[]{String.valueOf(sicLevel.Z_PK)},
                    null,
                    null,
                    null,
                    null);

            int count = cursor.getCount();
            // On an empty cursor moveToFirst just returns false, and the loop below runs only when
            // rows exist.
            cursor.moveToFirst();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    // Column 1 is Zsic, so each link row costs one collection lookup, and
                    // exceptions here propagate to fetchFirstWithPredicate6.
                    collections.add(new StoreItemCollectionDao().findById(cursor.getInt(1)));
                    cursor.moveToNext();
                }
            }
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return collections;
    }

    public final void linkLevels(StoreItemCollectionEntity collection, List<SICLevelEntity> levels) {
        for (SICLevelEntity entity : levels) {
            // The checks run once per level, so an empty list returns without checking the
            // collection at all.
            if (collection.Z_PK == 0) {
                throw new AssertionError("StoreItemCollection should be in db.");
            }

            if (entity.Z_PK == 0) {
                throw new AssertionError("SICLevel should be in db.");
            }

            Cursor cursor = null;
            try {
                // Existing links are looked up first, so this method never inserts the same
                // collection and level pair twice.
                cursor = this.database.query(
                        true,
                        "ZSICLevelWithStoreItemCollection",
                        linkColumns,
                        "Zsic = ? AND ZsicLevel = ?",
                        new String[]{String.valueOf(collection.Z_PK), String.valueOf(entity.Z_PK)},
                        null,
                        null,
                        null,
                        null);

                if (cursor.getCount() > 0) {
                    Logger.logError("StoreItemCollection: %s is already linked with sicLevel: %s", collection.key, entity.key);
                    // A continue inside try still runs the finally block, so the cursor is closed
                    // before the next level is handled.
                    continue;
                }
            } finally {
                Utilities.getInstance().closeCursor(cursor);
            }

            Logger.logWarn("Linking sic: %s with sicLevel: %s", collection.key, entity.key);
            ContentValues values = new ContentValues();
            // The link row's key is left to the database, and only the two foreign keys are set.
            values.putNull("Z_PK");
            values.put("Zsic", collection.Z_PK);
            values.put("ZsicLevel", entity.Z_PK);
            this.database.insert("ZSICLevelWithStoreItemCollection", null, values);
        }
    }
}
