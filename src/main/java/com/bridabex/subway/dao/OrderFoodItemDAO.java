/*
 * Stores and loads OrderFoodItemEntity objects as rows of the ZOrderFoodItemEntity table, through
 * the database handle taken from SubwayApplication's data manager. insert lets SQLite pick the key
 * and copies it back into the entity; update and delete find the row by Z_PK, and delete resets
 * the entity's Z_PK to 0. findByOrderMenuItem loads every food item under one parent menu item,
 * and getAll joins those lookups over all parents. Links to other rows are stored only as their
 * Z_PK.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderFoodItemDAO extends BaseDao {

    private String tableName;
    private SQLiteDatabase database;

    /**
     * Order matters: findByOrderMenuItem reads cursor columns by position 0 to 8, so adding or
     * moving a name here shifts every read.
     */
    private static final String[] columns = new String[]{"Z_PK", "Zcalories",
            "Zprice", "ZpriceStyle", "Zquantity", "ZquantityStyle",
            "ZfoodItem", "ZorderMenuItem", "Zflags"};

    public OrderFoodItemDAO() {
        // dao table configs
        tableName = "ZOrderFoodItemEntity";
        database = SubwayApplication.getDataManager().getDatabase();
    }

    public final void insert(OrderFoodItemEntity orderFoodItem) {
        ContentValues values = new ContentValues();

        // Z_PK is sent as NULL, so the database chooses the key instead of using whatever value
        // the entity holds.
        values.putNull("Z_PK");
        values.put("Zcalories", orderFoodItem.calories);
        values.put("Zprice", orderFoodItem.price);
        values.put("ZpriceStyle", orderFoodItem.priceStyle);
        values.put("Zquantity", orderFoodItem.quantity);
        values.put("ZquantityStyle", orderFoodItem.quantityStyle);
        // A missing food item or parent is written as SQL NULL; otherwise the referenced entity
        // must already have its key. OrderItemDAO.save writes each menu item before its food items
        // for this reason.
        values.put("ZfoodItem", orderFoodItem.foodItem != null ? orderFoodItem.foodItem.Z_PK : null);
        values.put("ZorderMenuItem", orderFoodItem.orderMenuItem != null ? orderFoodItem.orderMenuItem.Z_PK : null);
        values.put("Zflags", orderFoodItem.flags);

        // SQLiteDatabase.insertOrThrow returns a long row id and throws on failure. That value is
        // narrowed to int and stored in Z_PK as is.
        orderFoodItem.Z_PK = (int) database.insertOrThrow(tableName, null, values);
    }

    public final void update(OrderFoodItemEntity orderFoodItem) {
        ContentValues values = new ContentValues();

        values.put("Z_PK", orderFoodItem.Z_PK);
        values.put("Zcalories", orderFoodItem.calories);
        values.put("Zprice", orderFoodItem.price);
        values.put("ZpriceStyle", orderFoodItem.priceStyle);
        values.put("Zquantity", orderFoodItem.quantity);
        values.put("ZquantityStyle", orderFoodItem.quantityStyle);
        values.put("ZfoodItem", orderFoodItem.foodItem != null ? orderFoodItem.foodItem.Z_PK : null);
        values.put("ZorderMenuItem", orderFoodItem.orderMenuItem != null ? orderFoodItem.orderMenuItem.Z_PK : null);
        values.put("Zflags", orderFoodItem.flags);

        // Update errors are logged and passed on to the caller.
        try {
            String[] whereArgs = new String[]{String.valueOf(orderFoodItem.Z_PK)};
            database.update(tableName, values, "Z_PK= ?", whereArgs);
        } catch (Exception ex) {
            Logger.logError("Error calling OrderFoodItemEntityDAO.update Method params: "
                    + Arrays.toString(new Object[]{orderFoodItem}), ex);
            throw new RuntimeException(ex);
        }
    }

    public final void delete(OrderFoodItemEntity orderFoodItem) {
        String[] whereArgs = new String[]{String.valueOf(orderFoodItem.Z_PK)};
        database.delete(tableName, "Z_PK = ?", whereArgs);

        // Zero marks an entity as not stored: OrderItemDAO.save inserts any food item whose Z_PK
        // is 0, so a deleted entity saved again gets a new row.
        orderFoodItem.Z_PK = 0;
    }

    public final ArrayList<OrderFoodItemEntity> findByOrderMenuItem(OrderMenuItemEntity orderMenuItem) {

        ArrayList<OrderFoodItemEntity> orderFoodItems = new ArrayList<>();
        FoodItemDao foodItemDao = new FoodItemDao();

        Cursor cursor = null;
        try {
            // A null parent selects rows whose ZorderMenuItem IS NULL and binds no arguments,
            // since comparing NULL with = never matches in SQL.
            String[] whereArgs = orderMenuItem != null ? new String[]{String.valueOf(orderMenuItem.Z_PK)} : null;
            cursor = database.query(true, tableName, columns,
                    orderMenuItem != null ? "ZorderMenuItem = ?" : "ZorderMenuItem IS NULL", whereArgs, null, null, null, null);

            int resultCount = cursor.getCount();

            if (resultCount > 0) {
                cursor.moveToFirst();

                for (int i = 0; i < resultCount; i++) {

                    // Column 7 is not read: each result points at the orderMenuItem passed in, the
                    // parent that was matched. The food item comes from one FoodItemDao lookup per
                    // row.
                    OrderFoodItemEntity orderFoodItem = new OrderFoodItemEntity(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getDouble(2),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getString(5),
                            foodItemDao.getByPrimaryKey(cursor.getInt(6)),
                            orderMenuItem,
                            cursor.getString(8));

                    orderFoodItems.add(orderFoodItem);

                    cursor.moveToNext();
                }
            }

        } catch (Exception ex) {
            // Failures are logged and rethrown wrapped in RuntimeException. The finally block
            // still closes the cursor.
            Logger.logError("Error calling OrderFoodItemEntityDAO.getOrderFoodItemsForOrderMenuItem Method params: "
                    + Arrays.toString(new Object[]{orderMenuItem}), ex);
            throw new RuntimeException(ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return orderFoodItems;
    }

    public final void deleteByOrderMenuItem(OrderMenuItemEntity orderMenuItem) {
        // Removes all food-item rows of this parent in one statement. orderMenuItem must be
        // non-null, and food items already in memory keep their old Z_PK.
        String[] whereArgs = new String[]{String.valueOf(orderMenuItem.Z_PK)};
        database.delete(tableName, "ZorderMenuItem= ?", whereArgs);
    }

    /**
     * Every stored order food item, for the entity explorer's list (called by reflection).
     */
    public final List<OrderFoodItemEntity> getAll() {
        List<OrderFoodItemEntity> all = new ArrayList<OrderFoodItemEntity>();
        // Each parent key becomes a stub OrderMenuItemEntity holding only Z_PK, so the returned
        // items refer to that stub and not to a loaded menu item. Rows with no parent are added
        // afterwards through the IS NULL branch.
        for (int parentPk : distinctIntegers(database, tableName, "ZorderMenuItem")) {
            OrderMenuItemEntity parent = new OrderMenuItemEntity();
            parent.Z_PK = parentPk;
            all.addAll(findByOrderMenuItem(parent));
        }
        all.addAll(findByOrderMenuItem(null));
        return all;
    }
}
