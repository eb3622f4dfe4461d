/*
 * Maps rows of the ZMenuVariantEntity table to MenuVariantEntity objects and back, using the
 * application's SQLiteDatabase fetched once in the constructor. save chooses between insert and
 * update by whether Z_PK is 0, and both write through toContentValues. Reads go through
 * fromCursor, which loads build info with a further query. It takes the menu only from its caller,
 * leaves the collection null and starts the item variant list empty. Read errors are logged and
 * come back as null or a partial list.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuVariantDao extends BaseDao {
    /**
     * fromCursor reads by position in this array, so the order must not change. Zmenu (10) and
     * Zsic (11) are selected but not read back.
     */
    private static final String[] columns = {
            "Z_PK",
            "ZdisplayName",
            "ZfoodCategory",
            "ZfullNameFormat",
            "ZisHidden",
            "Zkey" ,
            "ZmenuItemPriceColumn",
            "ZportionFactor",
            "ZveggiePortionFactor",
            "ZbuildInfo", // Foreign Key
            "Zmenu",  // Foreign Key
            "Zsic",  // Foreign Key
            "ZextraPortionFactor",
            "Zflags",
            "Zposition",
            "ZbuttonLabel",
            "ZitemCount"
    };

    private String tableName = "ZMenuVariantEntity";
    private SQLiteDatabase database = null;

    public MenuVariantDao() {
        database = SubwayApplication.getDataManager().getDatabase();
    }

    /**
     * Writes a null Z_PK, so the entity's key is ignored, then stores the row id SQLite returns,
     * which is -1 when the insert fails.
     */
    public void insert(MenuVariantEntity menuVariantEntity) {
        ContentValues values =  toContentValues(menuVariantEntity, false);
        long id = database.insert(tableName, null, values);
        menuVariantEntity.Z_PK = (int) id;
    }

    /**
     * Overwrites every mapped column, including Z_PK with its own value, on the row whose key
     * matches. Errors from the update are logged and swallowed, but errors while building the
     * values, such as a null sic, are not caught.
     */
    public void update(MenuVariantEntity menuVariantEntity) {
        ContentValues values = toContentValues(menuVariantEntity, true);
        try {
            String whereClause = "Z_PK = ?";
            String[] whereArgs = {String.valueOf(menuVariantEntity.Z_PK)};
            database.update(tableName, values, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.logError("Error calling MenuVariantEntityDAO.update Method params: " + Arrays.toString(new Object[] {menuVariantEntity}), e);
        }
    }

    private static ContentValues toContentValues(MenuVariantEntity menuVariantEntity, boolean insertId) {
        ContentValues values = new ContentValues();

        if (insertId) {
            values.put("Z_PK", menuVariantEntity.Z_PK);
        } else {
            values.putNull("Z_PK");
        }

        values.put("ZdisplayName", menuVariantEntity.displayName);
        values.put("ZfoodCategory", menuVariantEntity.foodCategory);
        values.put("ZfullNameFormat", menuVariantEntity.fullNameFormat);
        values.put("ZisHidden", menuVariantEntity.isHidden);
        values.put("Zkey", menuVariantEntity.key);
        values.put("ZmenuItemPriceColumn", menuVariantEntity.menuItemPriceColumn);
        values.put("ZportionFactor", menuVariantEntity.portionFactor);
        values.put("ZveggiePortionFactor", menuVariantEntity.veggiePortionFactor);
        // A missing build info or menu is written as NULL; sic has no such check and must be set.
        values.put("ZbuildInfo", (menuVariantEntity.buildInfo != null) ? menuVariantEntity.buildInfo.Z_PK : null);
        values.put("Zmenu", (menuVariantEntity.menu != null) ? menuVariantEntity.menu.Z_PK : null);
        values.put("Zsic", menuVariantEntity.sic.Z_PK);
        values.put("ZextraPortionFactor", menuVariantEntity.extraPortionFactor);
        values.put("Zflags", menuVariantEntity.flags);
        values.put("Zposition", menuVariantEntity.position);
        values.put("ZbuttonLabel", menuVariantEntity.buttonLabel);
        values.put("ZitemCount", menuVariantEntity.itemCount);

        return values;
    }

    /**
     * Z_PK 0 means never stored, so such an entity is inserted and receives its new key; any other
     * value updates the row with that key.
     */
    public void save(MenuVariantEntity entityToSave) {
        if (entityToSave.Z_PK != 0) {
            update(entityToSave);
        } else {
            insert(entityToSave);
        }
    }

    /**
     * Does the same lookup as fetchFirstWithPredicate with a key predicate. Returns null when no
     * row has that key or the query fails, and the entity's menu is null because none is passed to
     * fromCursor.
     */
    public MenuVariantEntity fetchById(int recordId){
        Cursor cursor = null;
        MenuVariantEntity entity = null;

        try {
            String whereClause = "Z_PK = ?";
            String[] whereArgs = {String.valueOf(recordId)};

            cursor = database.query(true, tableName, columns, whereClause, whereArgs, null, null, null, null);

            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                entity = fromCursor(cursor, null);
            }

        } catch (Exception e) {
            Logger.logError("Error calling MenuVariantEntityDAO.get Method params: " + Arrays.toString(new Object[] {recordId}), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return entity;
    }

    public ArrayList<MenuVariantEntity> getMenuVariantsForMenu(MenuEntity menuEntity){

        Cursor cursor = null;
        ArrayList<MenuVariantEntity> entityArrayList = new ArrayList();

        try {
            String predicate = "Zmenu = ?";
            String[] params = {String.valueOf(menuEntity.Z_PK)};

            // Ordered by Zkey, so a menu's variants come back in key order, and each gets the
            // passed menuEntity as its menu.
            cursor = database.query(true, tableName, columns, predicate, params, null, null, "Zkey", null);

            int entityArraySize =  cursor.getCount();
            cursor.moveToFirst();

            if (entityArraySize > 0) {
                for (int count = 0; count < entityArraySize; count++) {
                    MenuVariantEntity menuVariantEntity = fromCursor(cursor, menuEntity);
                    entityArrayList.add(menuVariantEntity);
                    cursor.moveToNext();
                }
            }

        } catch (Exception exception) {
            // Variants mapped before a failure remain in the returned list; the list itself is
            // never null.
            Logger.logError("Error calling MenuVariantEntityDAO.getMenuVariantsForMenu Method params: " + Arrays.toString(new Object[] {menuEntity}), exception);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return entityArrayList;
    }

    /**
     * Fills the entity from a row the caller has positioned. menu, sic and menuItemVariants come
     * from the argument or fixed values rather than from the row.
     */
    private static MenuVariantEntity fromCursor(Cursor cursor, MenuEntity menu) {

        MenuVariantEntity entity = new MenuVariantEntity();

        entity.Z_PK = cursor.getInt(0);
        entity.displayName = cursor.getString(1);
        entity.foodCategory = cursor.getString(2);
        entity.fullNameFormat = cursor.getString(3);
        // Any stored value above 0 counts as hidden, so 1 gives true and 0 gives false.
        entity.isHidden = (cursor.getInt(4) > 0) ? true : false;
        entity.key = cursor.getString(5);
        entity.menuItemPriceColumn = cursor.getString(6);
        entity.portionFactor = cursor.getDouble(7);
        entity.veggiePortionFactor = cursor.getDouble(8);
        // Build info is looked up again from column 9 for every row, with its own query.
        entity.buildInfo = new BuildInfoDao().get(cursor.getInt(9));
        entity.menu = menu;
        entity.sic = null;
        entity.menuItemVariants = new ArrayList<>();
        entity.extraPortionFactor = cursor.getDouble(12);
        entity.flags = cursor.getString(13);
        entity.position = cursor.getInt(14);
        entity.buttonLabel = cursor.getString(15);
        entity.itemCount = cursor.getInt(16);

        return entity;

    }

    /**
     * Matches on both key and collection; for a collection whose Z_PK is 7, the bound arguments
     * are the key and "7". sic must be non-null, and with several matches only the first row
     * returned is used.
     */
    public MenuVariantEntity fetchByKeyAndCollection(String key, StoreItemCollectionEntity sic){
        String predicate = "Zkey = ? AND Zsic = ?";
        String[] params = {key, String.valueOf(sic.Z_PK)};
        return fetchFirstWithPredicate(predicate, params);
    }

    /**
     * Generic single-row query behind fetchByKeyAndCollection: DISTINCT, no ordering, first row
     * only. Returns null when nothing matches or after a logged exception.
     */
    @Override
    public MenuVariantEntity fetchFirstWithPredicate(String predicate, String[] params) {
        Cursor cursor = null;
        MenuVariantEntity entity = null;

        try {
            cursor = database.query(true, tableName, columns, predicate, params, null, null, null, null);

            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                entity = fromCursor(cursor, null);
            }

        } catch (Exception e) {
            Logger.logError("Error calling MenuVariantEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[] {predicate, params}), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return entity;
    }

    /**
     * Every stored menu variant, for the entity explorer's list (called by reflection).
     */
    public final List<MenuVariantEntity> getAll() {
        List<MenuVariantEntity> all = new ArrayList<MenuVariantEntity>();
        // Each key from BaseDao.distinctIntegers costs a separate fetchById query plus a
        // build-info lookup, and a null result would be added to the list as is.
        for (int pk : distinctIntegers(database, tableName, "Z_PK"))
            all.add(fetchById(pk));
        return all;
    }
}
