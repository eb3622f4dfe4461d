/*
 * Reads and writes combo records in the ZComboEntity table. Inserting and updating are separate
 * methods: insert always lets the database assign Z_PK and stores it back on the entity, while
 * update requires an entity that already has one. The reads get, getByKeyAndSic and
 * fetchFirstWithPredicate each build the same entity from the first matching row, then resolve its
 * store item collection and its order combos through two other DAOs. getAll walks every key
 * through get.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.ComboEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class ComboDao extends BaseDao {
    /**
     * fetchFirstWithPredicate reads by index in this order; position 4 is the sic key, and 7 and 8
     * are flags stored as integers.
     */
    private static final String[] columns = {"Z_PK", "Zkey", "Zprice", "Ztitle", "Zsic", "ZcolumnNames", "ZcolumnPrefix", "ZdevOnly", "Zdisabled", "ZendDate", "Zflags", "ZstartDate", "Zversion", "Zmenu"};
    private SQLiteDatabase db;
    private String tableName = "ZComboEntity";

    public ComboDao() {
        this.db = SubwayApplication.getDataManager().getDatabase();
    }

    @Override
    public SubwayEntity fetchFirstWithPredicate(String format, String[] columns) {
        return findFirst(format, columns);
    }

    /**
     * Z_PK is written as NULL and the id returned by insert, or -1 on failure, is stored back. sic
     * must be non-null because only its key is written.
     */
    public void insert(ComboEntity mapComboEntity) {
        ContentValues values = new ContentValues();
        values.putNull("Z_PK");
        values.put("Zkey", mapComboEntity.key);
        values.put("Zprice", mapComboEntity.price);
        values.put("Ztitle", mapComboEntity.title);
        values.put("Zsic", mapComboEntity.sic.Z_PK);
        values.put("ZcolumnNames", mapComboEntity.columnNames);
        values.put("ZcolumnPrefix", mapComboEntity.columnPrefix);
        // Booleans are stored as 1 or 0; readers treat any value above 0 as true.
        values.put("ZdevOnly", mapComboEntity.devOnly ? 1 : 0);
        values.put("Zdisabled", mapComboEntity.disabled ? 1 : 0);
        values.put("ZendDate", mapComboEntity.endDate);
        values.put("Zflags", mapComboEntity.flags);
        values.put("ZstartDate", mapComboEntity.startDate);
        values.put("Zversion", mapComboEntity.version);
        // menu is optional: a missing menu becomes a NULL Zmenu instead of a key.
        if (mapComboEntity.menu != null) {
            values.put("Zmenu", Integer.valueOf(mapComboEntity.menu.Z_PK));
        } else {
            values.putNull("Zmenu");
        }
        mapComboEntity.Z_PK = (int) this.db.insert(this.tableName, null, values);
    }

    /**
     * An unsaved entity is a programming error and fails with AssertionError. A database failure
     * is only logged.
     */
    public void update(ComboEntity mapComboEntity) {
        if (mapComboEntity.Z_PK == 0) {
            throw new AssertionError("Combo entity should be in database.");
        }
        ContentValues values = new ContentValues();
        values.put("Z_PK", mapComboEntity.Z_PK);
        values.put("Zkey", mapComboEntity.key);
        values.put("Zprice", mapComboEntity.price);
        values.put("Ztitle", mapComboEntity.title);
        values.put("Zsic", mapComboEntity.sic.Z_PK);
        values.put("ZcolumnNames", mapComboEntity.columnNames);
        values.put("ZcolumnPrefix", mapComboEntity.columnPrefix);
        values.put("ZdevOnly", mapComboEntity.devOnly ? 1 : 0);
        values.put("Zdisabled", mapComboEntity.disabled ? 1 : 0);
        values.put("ZendDate", mapComboEntity.endDate);
        values.put("Zflags", mapComboEntity.flags);
        values.put("ZstartDate", mapComboEntity.startDate);
        values.put("Zversion", mapComboEntity.version);
        String str = "Zmenu";
        if (mapComboEntity.menu != null) {
            values.put(str, Integer.valueOf(mapComboEntity.menu.Z_PK));
        } else {
            values.putNull(str);
        }
        try {
            // The WHERE clause matches by Z_PK, so the Z_PK value put above rewrites the key to
            // the same value.
            this.db.update(this.tableName, values, "Z_PK = ?", new String[]{String.valueOf(mapComboEntity.Z_PK)});
        } catch (Exception e) {
            Logger.logError("Error calling ComboEntityDAO.update Method params: " + Arrays.toString(new Object[]{mapComboEntity}), e);
        }
    }

    /**
     * The order combos are attached after construction because getOrderCombosForCombo takes the
     * built combo. A missing row, or any exception along the way, yields null.
     */
    public ComboEntity get(int pk) {
        StoreItemCollectionDao storeItemCollectionDao = new StoreItemCollectionDao();
        OrderComboEntityDao orderComboEntityDao = new OrderComboEntityDao();
        Cursor cursor = null;
        ComboEntity comboEntity = null;
        try {
            cursor = this.db.query(true, this.tableName, columns, "Z_PK = ?", new String[]{String.valueOf(pk)}, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Zprice is read as a double and the sic integer is resolved to its collection
                // entity. The date and version columns come back as plain strings.
                comboEntity = new ComboEntity(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getString(3), storeItemCollectionDao.findById(cursor.getInt(4)), cursor.getString(5), cursor.getString(6), cursor.getInt(7) > 0, cursor.getInt(8) > 0, cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), null);
                comboEntity.orderCombo = orderComboEntityDao.getOrderCombosForCombo(comboEntity);
            }
        } catch (Exception e) {
            Logger.logError("Error calling ComboEntityDAO.get Method params: " + Arrays.toString(new Object[]{pk}), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return comboEntity;
    }

    public ComboEntity getByKeyAndSic(String comboKey, int sicPk) {
        // Key and sic key are passed as bound arguments, so key "X" with sic 5 queries "Zkey = ?
        // AND Zsic = ?" with {"X", "5"}.
        return findFirst("Zkey = ? AND Zsic = ?", new String[]{comboKey, String.valueOf(sicPk)});
    }

    /**
     * Shares the row-to-entity mapping of get but takes any WHERE clause and arguments. The cursor
     * is closed in finally even when the query throws.
     */
    private ComboEntity findFirst(String format, String[] columns) {
        StoreItemCollectionDao storeItemCollectionDao = new StoreItemCollectionDao();
        OrderComboEntityDao orderComboEntityDao = new OrderComboEntityDao();
        Cursor cursor = null;
        ComboEntity comboEntity = null;
        try {
            cursor = this.db.query(true, this.tableName, ComboDao.columns, format, columns, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                comboEntity = new ComboEntity(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getString(3), storeItemCollectionDao.findById(cursor.getInt(4)), cursor.getString(5), cursor.getString(6), cursor.getInt(7) > 0, cursor.getInt(8) > 0, cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), null);
                comboEntity.orderCombo = orderComboEntityDao.getOrderCombosForCombo(comboEntity);
            }
        } catch (Exception e) {
            Logger.logError("Error calling ComboEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[]{format, columns}), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return comboEntity;
    }

    /**
     * Every stored combo, for the entity explorer's list (called by reflection).
     */
    public final List<ComboEntity> getAll() {
        List<ComboEntity> all = new ArrayList<ComboEntity>();
        // Each key found by distinctIntegers is loaded through get, so each entry brings its own
        // related lookups. A combo that fails to load is added as null.
        for (int pk : distinctIntegers(db, tableName, "Z_PK"))
            all.add(get(pk));
        return all;
    }
}
