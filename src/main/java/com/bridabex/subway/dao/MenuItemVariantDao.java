/*
 * Maps rows of the ZMenuItemVariantEntity table to MenuItemVariantEntity objects and back, using
 * one SQLiteDatabase that the constructor takes from the application's data manager. Reads go
 * through fromCursor, which fills scalar fields by column position. It then resolves the menu
 * item, menu variant and store item collection keys with further DAO lookups, so each row costs
 * several queries. Writes go through toContentValues, and update inserts when the entity has no
 * key yet, then writes the new key back into it. Read failures are logged and come back as null or
 * a partial list rather than being thrown.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuItemVariantDao extends BaseDao {
    /**
     * fromCursor reads each field by its index in this array, so Z_PK must stay at 0 and Zsic at
     * 15. Adding a column anywhere but the end shifts every later index.
     */
    private static final String[] columns = {
            "Z_PK",
            "Zcalories",
            "Zkey",
            "Zposition",
            "Zprice",
            "ZmenuItem" ,
            "ZmenuVariant",
            "Zcommands",
            "ZdevOnly",
            "Zdisabled",
            "ZendDate",
            "Zflags",
            "ZimageName",
            "ZstartDate",
            "Zversion",
            "Zsic",
    };

    private String tableName = "ZMenuItemVariantEntity";
    private SQLiteDatabase database = null;

    public MenuItemVariantDao() {
        database = SubwayApplication.getDataManager().getDatabase();
    }

    /**
     * Builds the column map for both insert and update. With insertId false, Z_PK is written as an
     * explicit null, so the entity's current key is not used. menuItem, menuVariant and sic are
     * dereferenced without a check, so each must be non-null or this throws NullPointerException
     * before any database call.
     */
    private static ContentValues toContentValues(MenuItemVariantEntity menuItemVariantEntity, boolean insertId) {
        ContentValues values = new ContentValues();

        if (insertId) {
            values.put("Z_PK", menuItemVariantEntity.Z_PK);
        } else {
            values.putNull("Z_PK");
        }

        values.put("Zcalories", menuItemVariantEntity.calories);
        values.put("Zkey", menuItemVariantEntity.key);
        values.put("Zposition", menuItemVariantEntity.position);
        values.put("Zprice", menuItemVariantEntity.price);
        values.put("ZmenuItem", menuItemVariantEntity.menuItem.Z_PK);
        values.put("ZmenuVariant", menuItemVariantEntity.menuVariant.Z_PK);
        values.put("Zcommands", menuItemVariantEntity.commands);
        // Booleans are stored as 1 or 0, and fromCursor reads any value above 0 as true.
        values.put("ZdevOnly", menuItemVariantEntity.devOnly ? 1 : 0);
        values.put("ZDisabled", menuItemVariantEntity.disabled ? 1 : 0);
        // A null or empty end date is left out of the map rather than written, so an update keeps
        // whatever date the row already has; the start date below follows the same rule.
        if(menuItemVariantEntity.endDate != null && !menuItemVariantEntity.endDate.equals("")) {
            values.put("ZendDate", DateUtils.formatIso8601(menuItemVariantEntity.endDate));
        }
        values.put("Zflags", menuItemVariantEntity.flags);
        values.put("ZimageName", menuItemVariantEntity.imageName);
        if(menuItemVariantEntity.startDate != null && !menuItemVariantEntity.startDate.equals("")) {
            values.put("ZstartDate", DateUtils.formatIso8601(menuItemVariantEntity.startDate));
        }
        values.put("Zversion", menuItemVariantEntity.version);
        values.put("Zsic", menuItemVariantEntity.sic.Z_PK);


        return values;
    }

    /**
     * Deletes by primary key alone, whatever the entity's other fields hold; nothing happens if no
     * row has that key.
     */
    public void delete(MenuItemVariantEntity menuItemVariantEntity) {
        String whereClause = "Z_PK = ?";
        String[] whereArgs = {String.valueOf(menuItemVariantEntity.Z_PK)};
        database.delete(tableName, whereClause, whereArgs);
    }

    public MenuItemVariantEntity fetchById(int recordId){
        String predicate = "Z_PK = ?";
        String[] params = {String.valueOf(recordId)};
        return fetchFirstWithPredicate(predicate, params);
    }

    /**
     * Runs a DISTINCT query with the caller's where clause and '?' arguments and maps only the
     * first row, with no ordering, so which of several matches wins is up to SQLite. Returns null
     * when nothing matches or the query throws; the exception is logged, not rethrown.
     */
    @Override
    public MenuItemVariantEntity fetchFirstWithPredicate(String predicate, String[] params) {
        Cursor cursor = null;
        MenuItemVariantEntity menuItemVariantEntity = null;

        try {
            cursor = database.query(true, tableName, columns, predicate, params, null, null, null, null);

            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                // No menu item is passed, so fromCursor loads it again from its foreign key.
                menuItemVariantEntity = fromCursor(cursor, null);
            }
        } catch(Exception e){
            Logger.logError("Error calling MenuItemVariantEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[] {predicate}), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return menuItemVariantEntity;
    }

    /**
     * Reads the row the caller has positioned. A supplied menuItem is reused instead of queried,
     * which lets a list of variants share one parent object; otherwise it is loaded from column 5.
     * The menu variant comes from MenuVariantDao.fetchById, which leaves that variant's own menu
     * null.
     */
    private static MenuItemVariantEntity fromCursor(Cursor cursor, MenuItemEntity menuItem) {

        MenuItemVariantEntity menuItemVariantEntity = new MenuItemVariantEntity();

        menuItemVariantEntity.Z_PK = cursor.getInt(0);
        menuItemVariantEntity.calories =  cursor.getInt(1);
        menuItemVariantEntity.key = cursor.getString(2);
        menuItemVariantEntity.position = cursor.getDouble(3);
        menuItemVariantEntity.price = cursor.getDouble(4);
        if (menuItem == null) {
            menuItem = new MenuItemDao().findByPk(cursor.getInt(5));
        }
        menuItemVariantEntity.menuItem = menuItem;
        menuItemVariantEntity.menuVariant = new MenuVariantDao().fetchById(cursor.getInt(6));
        menuItemVariantEntity.commands = cursor.getString(7);
        menuItemVariantEntity.devOnly = (cursor.getInt(8) > 0) ? true : false;
        menuItemVariantEntity.disabled = (cursor.getInt(9) > 0) ? true : false;
        menuItemVariantEntity.endDate = DateUtils.parseIso8601DateTime(cursor.getString(10));
        menuItemVariantEntity.flags = cursor.getString(11);
        menuItemVariantEntity.imageName = cursor.getString(12);
        menuItemVariantEntity.startDate = DateUtils.parseIso8601DateTime(cursor.getString(13));
        menuItemVariantEntity.version = cursor.getString(14);
        // If no collection matches column 15, the fallback below takes the menu item's collection;
        // when the menu item is also null, sic stays null.
        menuItemVariantEntity.sic = new StoreItemCollectionDao().findById(cursor.getInt(15));
        // Fall back to the menu item's collection
        if(menuItemVariantEntity.sic == null && menuItem != null){
            menuItemVariantEntity.sic = menuItem.sic;
        }

        return menuItemVariantEntity;
    }

    public ArrayList<MenuItemVariantEntity> getMenuItemVariantsForMenuItem(MenuItemEntity menuItemEntity){
        String predicate = "ZmenuItem = ?";

        Cursor cursor = null;
        ArrayList<MenuItemVariantEntity> entityArrayList = new ArrayList();
        try {
            String[] params = {String.valueOf(menuItemEntity.Z_PK)};
            // Rows are ordered by Zposition ascending, so the list keeps that order.
            cursor = database.query(true, tableName, columns, predicate, params, null, null, "Zposition", null);

            int cursorSize = cursor.getCount();
            cursor.moveToFirst();

            if(cursorSize > 0){
                for(int count = 0; count < cursorSize; count++){
                    // Passing the parent saves one MenuItemDao lookup per row and gives every
                    // variant the same menuItem instance.
                    MenuItemVariantEntity variantEntity = fromCursor(cursor, menuItemEntity);
                    entityArrayList.add(variantEntity);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Variants mapped before a failure stay in the returned list, so a partial list can
            // come back; the list itself is never null.
            Logger.logError("Error calling MenuItemVariantEntityDAO.getMenuItemVariantsForMenuItem Method params: " + Arrays.toString(new Object[] {menuItemEntity}), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return entityArrayList;
    }

    /**
     * Acts as save, with a Z_PK of 0 marking an unsaved entity. For example, Z_PK 0 takes the
     * insert branch; if SQLite returns row id 42, the entity's Z_PK becomes 42 and the next call
     * takes the update branch.
     */
    public void update(MenuItemVariantEntity menuItemVariantEntity) {
        if (menuItemVariantEntity.Z_PK != 0) {
            ContentValues values = toContentValues(menuItemVariantEntity, true);

            try {
                String whereClause = "Z_PK = ?";
                String[] whereArgs = {String.valueOf(menuItemVariantEntity.Z_PK)};
                database.update(tableName, values, whereClause, whereArgs);
            } catch (Exception e) {
                Logger.logError("Error calling MenuItemVariantEntityDAO.update Method params: " + Arrays.toString(new Object[] {menuItemVariantEntity}), e);
            }
        } else {
            ContentValues values = toContentValues(menuItemVariantEntity, false);
            // SQLiteDatabase.insert returns -1 when the insert fails, and that value is stored as
            // the entity's key.
            long id = database.insert(tableName, null, values);
            menuItemVariantEntity.Z_PK = (int) id;
        }
    }

    /**
     * Every stored menu item variant, for the entity explorer's list (called by reflection).
     */
    public final List<MenuItemVariantEntity> getAll() {
        // Keys come from BaseDao.distinctIntegers. Each key costs a full fetchById with its
        // related-entity lookups, and a null result would be added to the list as is.
        List<MenuItemVariantEntity> all = new ArrayList<MenuItemVariantEntity>();
        for (int pk : distinctIntegers(database, tableName, "Z_PK"))
            all.add(fetchById(pk));
        return all;
    }
}
