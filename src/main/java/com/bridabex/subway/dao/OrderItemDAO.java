/*
 * Keeps OrderItemEntity objects in the ZOrderItemEntity table, together with their menu items,
 * combos, food items and packages, which it writes and removes through the other DAOs. save and
 * delete each run in one transaction and walk the entity's in-memory tree. Parents are written
 * before children, so each child can store its parent's fresh key, and children are deleted before
 * their parents. Reads build each entity from cursor columns by position. They resolve the
 * favorite clone and source to a limited depth, then attach menu items and packages. Read errors
 * are logged and not thrown, so callers get null or a partial list.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderItemDAO extends BaseDao {

    private String tableName;
    private SQLiteDatabase database;

    /**
     * Cursor reads in fetchFirst, fetchById and queryWhere use these positions, 0 to 16.
     * Reordering the names breaks all three.
     */
    private static final String[] columns = new String[]{"Z_PK", "ZdisplayName",
            "Zinstructions", "ZisFavorite", "Zkey", "Zname", "Zposition",
            "ZtimeModified", "ZtotalCalories", "ZtotalPrice",
            "ZfavoriteClone", "ZfavoriteSource", "Zorder", "Zstore", "Zflags",
            "ZisBumpedOrderItem", "ZorderItemSender"};

    public OrderItemDAO() {
        // dao table configs
        tableName = "ZOrderItemEntity";
        database = SubwayApplication.getDataManager().getDatabase();
    }

    public final void save(OrderItemEntity orderItem) {

        // isNew is taken before insert() runs, because insert replaces Z_PK with the new row id. A
        // check made afterwards would treat a new item as an existing one.
        boolean isNew;

        try {
            database.beginTransaction();
            // check entity primary key
            isNew = (orderItem.Z_PK == 0);

            // call update or insert by primary key check
            if (isNew) {
                insert(orderItem);
            } else {
                update(orderItem);
            }

            OrderComboEntityDao orderComboEntityDao = new OrderComboEntityDao();
            OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
            OrderFoodItemDAO orderFoodItemDao = new OrderFoodItemDAO();

            for (OrderMenuItemEntity orderMenuItem : orderItem.orderMenuItems) {

                // The back-reference is set before the menu item is written, when this order item
                // already has its Z_PK from the insert or update above.
                orderMenuItem.orderItem = orderItem;

                if (orderMenuItem.orderCombo != null) {
                    // Rule for every child: it is updated only when it has a key and the order
                    // item already existed. For a new order item, each child is inserted and gets
                    // a fresh key, even if it carries a nonzero Z_PK.
                    if (!(orderMenuItem.orderCombo.Z_PK == 0) && !isNew) {
                        orderComboEntityDao.update(orderMenuItem.orderCombo);
                    } else {
                        orderComboEntityDao.insert(orderMenuItem.orderCombo);
                    }
                    // The combo is written before its menu items, and each menu item before its
                    // food items. That way every insert can read its parent's newly assigned Z_PK.
                    // OrderFoodItemDAO.insert, for example, stores orderMenuItem.Z_PK as
                    // ZorderMenuItem.
                    for (OrderMenuItemEntity comboOrderMenuItem : orderMenuItem.orderCombo.comboOrderMenuItems) {

                        comboOrderMenuItem.parentOrderCombo = orderMenuItem.orderCombo;

                        if (!(comboOrderMenuItem.Z_PK == 0) && !isNew) {
                            orderMenuItemDao.update(comboOrderMenuItem);
                        } else {
                            orderMenuItemDao.insert(comboOrderMenuItem);
                        }

                        if (comboOrderMenuItem.orderFoodItems != null) {
                            for (OrderFoodItemEntity orderFoodItem : comboOrderMenuItem.orderFoodItems) {

                                orderFoodItem.orderMenuItem = comboOrderMenuItem;

                                if (!(orderFoodItem.Z_PK == 0) && !isNew) {
                                    orderFoodItemDao.update(orderFoodItem);
                                } else {
                                    orderFoodItemDao.insert(orderFoodItem);
                                }
                            }
                        }
                    }
                }

                if (!(orderMenuItem.Z_PK == 0) && !isNew) {
                    orderMenuItemDao.update(orderMenuItem);
                } else {
                    orderMenuItemDao.insert(orderMenuItem);
                }

                // Food items follow their menu item because on a first save its Z_PK exists only
                // after the insert above. Null food-item lists are skipped. orderMenuItems,
                // comboOrderMenuItems and orderPackages are iterated without a check, so they must
                // be non-null.
                if (orderMenuItem.orderFoodItems != null) {
                    for (OrderFoodItemEntity orderFoodItem : orderMenuItem.orderFoodItems) {

                        orderFoodItem.orderMenuItem = orderMenuItem;

                        if (!(orderFoodItem.Z_PK == 0) && !isNew) {
                            orderFoodItemDao.update(orderFoodItem);
                        } else {
                            orderFoodItemDao.insert(orderFoodItem);
                        }
                    }
                }
            }

            OrderPackageDao orderPackageDao = new OrderPackageDao();
            // Packages are written last and follow the same insert-or-update rule as the menu
            // items.
            for (OrderPackageEntity orderPackage : orderItem.orderPackages) {

                if (!(orderPackage.Z_PK == 0) && !isNew) {
                    orderPackageDao.update(orderPackage);
                } else {
                    orderPackageDao.insert(orderPackage);
                }
            }

            // Without this call, endTransaction rolls back every row written above. An exception
            // thrown anywhere in the try therefore undoes the whole save. Errors caught inside
            // update() are logged and thrown again, so they undo it too.
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }
    }

    private void insert(OrderItemEntity orderItem) {
        ContentValues values = new ContentValues();

        values.putNull("Z_PK");
        values.put("ZdisplayName", orderItem.displayName);
        values.put("Zinstructions", orderItem.instructions);
        values.put("ZisFavorite", orderItem.isFavorite);
        values.put("Zkey", orderItem.key);
        values.put("Zname", orderItem.name);
        values.put("Zposition", orderItem.position);
        // ZtimeModified is written only when timeModified is non-null and not equal to "".
        // Otherwise the column is left out, so an insert gets the column default and an update
        // keeps the stored value.
        if (orderItem.timeModified != null && !orderItem.timeModified.equals("")) {
            values.put("ZtimeModified", DateUtils.formatIso8601(orderItem.timeModified));
        }
        values.put("ZtotalCalories", orderItem.totalCalories);
        values.put("ZtotalPrice", orderItem.totalPrice);
        values.put("ZfavoriteClone", orderItem.favoriteClone != null ? orderItem.favoriteClone.Z_PK : null);
        values.put("ZfavoriteSource", orderItem.favoriteSource != null ? orderItem.favoriteSource.Z_PK : null);
        values.put("Zorder", orderItem.order != null ? orderItem.order.Z_PK : null);
        values.put("Zstore", orderItem.store != null ? orderItem.store.Z_PK : null);
        values.put("Zflags", orderItem.flags);
        // Stored as 1 or 0. The readers turn it back into a boolean with getInt(15) > 0.
        values.put("ZisBumpedOrderItem", orderItem.isBumpedOrderItem ? 1 : 0);
        values.put("ZorderItemSender", orderItem.orderItemSender);

        orderItem.Z_PK = (int) database.insertOrThrow(tableName, null, values);
    }

    public final void update(OrderItemEntity orderItem) {
        ContentValues values = new ContentValues();

        values.put("Z_PK", orderItem.Z_PK);
        values.put("ZdisplayName", orderItem.displayName);
        values.put("Zinstructions", orderItem.instructions);
        values.put("ZisFavorite", orderItem.isFavorite);
        values.put("Zkey", orderItem.key);
        values.put("Zname", orderItem.name);
        values.put("Zposition", orderItem.position);
        if (orderItem.timeModified != null && !orderItem.timeModified.equals("")) {
            values.put("ZtimeModified", DateUtils.formatIso8601(orderItem.timeModified));
        }
        values.put("ZtotalCalories", orderItem.totalCalories);
        values.put("ZtotalPrice", orderItem.totalPrice);
        values.put("ZfavoriteClone", orderItem.favoriteClone != null ? orderItem.favoriteClone.Z_PK : null);
        values.put("ZfavoriteSource", orderItem.favoriteSource != null ? orderItem.favoriteSource.Z_PK : null);
        values.put("Zorder", orderItem.order != null ? orderItem.order.Z_PK : null);
        values.put("Zstore", orderItem.store != null ? orderItem.store.Z_PK : null);
        values.put("Zflags", orderItem.flags);
        values.put("ZisBumpedOrderItem", orderItem.isBumpedOrderItem ? 1 : 0);
        values.put("ZorderItemSender", orderItem.orderItemSender);

        try {
            String[] whereArgs = new String[]{String.valueOf(orderItem.Z_PK)};
            database.update(tableName, values, "Z_PK = ?", whereArgs);
        } catch (Exception ex) {
            Logger.logError("Error calling OrderItemEntityDAO.update Method params: "
                    + Arrays.toString(new Object[]{orderItem}), ex);
            // The exception is rethrown unchanged. Inside save it leaves the try before
            // setTransactionSuccessful, so the whole save is rolled back.
            throw ex;
        }
    }

    public final void delete(OrderItemEntity orderItem) {

        // Deletion follows the entity's in-memory lists, not a query, so only rows reachable from
        // them are removed. Food items go before their menu item, combo menu items before their
        // combo, and the order item's own row goes last, all in one transaction.
        database.beginTransaction();
        try {

            OrderComboEntityDao orderComboEntityDao = new OrderComboEntityDao();
            OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
            OrderFoodItemDAO orderFoodItemDao = new OrderFoodItemDAO();
            MenuItemVariantDao menuItemVariantDao = new MenuItemVariantDao();

            for (OrderMenuItemEntity orderMenuItem : orderItem.orderMenuItems) {
                // menu item variants without a key are deleted along with the item
                if (orderMenuItem.menuItemVariant != null && (orderMenuItem.menuItemVariant.key == null || orderMenuItem.menuItemVariant.key.equals(""))) {
                    menuItemVariantDao.delete(orderMenuItem.menuItemVariant);
                }

                if (orderMenuItem.orderCombo != null) {

                    for (OrderMenuItemEntity comboOrderMenuItem : orderMenuItem.orderCombo.comboOrderMenuItems) {

                        if (comboOrderMenuItem.orderFoodItems != null) {
                            for (OrderFoodItemEntity orderFoodItem : comboOrderMenuItem.orderFoodItems) {
                                orderFoodItemDao.delete(orderFoodItem);
                            }
                        }
                        orderMenuItemDao.delete(comboOrderMenuItem);
                    }
                    orderComboEntityDao.delete(orderMenuItem.orderCombo);
                }
                if (orderMenuItem.orderFoodItems != null) {
                    for (OrderFoodItemEntity orderFoodItem : orderMenuItem.orderFoodItems) {
                        orderFoodItemDao.delete(orderFoodItem);
                    }
                }
                if (orderMenuItem.childOrderMenuItems != null && orderMenuItem.childOrderMenuItems.size() > 0) {

                    for (OrderMenuItemEntity childMenuItem : orderMenuItem.childOrderMenuItems) {
                        orderMenuItemDao.delete(childMenuItem);
                    }
                }
                orderMenuItemDao.delete(orderMenuItem);
            }

            String[] whereArgs = new String[]{String.valueOf(orderItem.Z_PK)};
            database.delete(tableName, "Z_PK = ?", whereArgs);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns null when no row has this key or when loading fails.
     */
    public final OrderItemEntity findById(int id) {
        String predicate = "Z_PK = ?";
        String[] predicateParam = new String[]{String.valueOf(id)};

        return fetchFirst(predicate, predicateParam);
    }

    /**
     * predicate is raw SQL whose ? placeholders are bound from predicateParam. Only the first
     * matching row is turned into an entity.
     */
    public final OrderItemEntity fetchFirst(String predicate, String[] predicateParam) {
        OrderItemEntity orderItem = null;

        OrderEntityDao orderEntityDao = new OrderEntityDao();
        StoreEntityDao storeEntityDao = new StoreEntityDao();
        OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
        OrderPackageDao orderPackageDao = new OrderPackageDao();

        Cursor cursor = null;
        try {
            cursor = database.query(true, tableName, columns, predicate,
                    predicateParam, null, null, null, null);

            int resultCount = cursor.getCount();

            if (resultCount > 0) {
                cursor.moveToFirst();

                // The favorite clone and source are loaded with fetchById, which does not resolve
                // their own clone or source. A clone and source that point at each other therefore
                // cannot make loading recurse without end.
                orderItem = new OrderItemEntity(cursor.getInt(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3) > 0,
                        cursor.getString(4), cursor.getString(5),
                        cursor.getInt(6), DateUtils.parseIso8601DateTime(cursor.getString(7)),
                        cursor.getInt(8), cursor.getDouble(9),
                        fetchById(cursor.getInt(10)),
                        fetchById(cursor.getInt(11)),
                        orderEntityDao.getOrderRef(cursor.getInt(12)),
                        storeEntityDao.findById(cursor.getInt(13)),
                        cursor.getString(14), cursor.getInt(15) > 0,
                        cursor.getString(16));

                // If either lookup throws, the catch only logs it, and the entity already built is
                // returned without its menu items or packages.
                orderItem.orderMenuItems = orderMenuItemDao.findByOrderItem(orderItem);
                orderItem.orderPackages = orderPackageDao.findByOrderItem(orderItem);
            }
        } catch (Exception ex) {
            // The predicate is logged but its parameter values are not.
            Logger.logError("Error calling OrderItemEntityDAO.fetchFirstWithPredicate Method params: "
                    + Arrays.toString(new Object[]{predicate, (Object[]) null}), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return orderItem;
    }

    // Loads an order item without its favorite clone/source, menu items or packages
    private OrderItemEntity fetchById(int id) {
        OrderItemEntity orderItem = null;

        OrderEntityDao orderEntityDao = new OrderEntityDao();
        StoreEntityDao storeEntityDao = new StoreEntityDao();

        Cursor cursor = null;
        try {
            String[] whereArgs = new String[]{String.valueOf(id)};
            cursor = database.query(true, tableName, columns, "Z_PK = ?",
                    whereArgs, null, null, null, null);

            int resultCount = cursor.getCount();

            if (resultCount > 0) {
                cursor.moveToFirst();
                // Columns 10 and 11 are skipped and passed as null, which ends the recursion
                // described in fetchFirst. No menu items or packages are attached.
                orderItem = new OrderItemEntity(cursor.getInt(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3) > 0,
                        cursor.getString(4), cursor.getString(5),
                        cursor.getInt(6), DateUtils.parseIso8601DateTime(cursor.getString(7)),
                        cursor.getInt(8), cursor.getDouble(9),
                        null,
                        null,
                        orderEntityDao.getOrderRef(cursor.getInt(12)),
                        storeEntityDao.findById(cursor.getInt(13)),
                        cursor.getString(14), cursor.getInt(15) > 0,
                        cursor.getString(16));
            }
        } catch (Exception ex) {
            Logger.logError("Error calling OrderItemEntityDAO.getref Method params: "
                    + Arrays.toString(new Object[]{id}), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return orderItem;
    }

    public final List<OrderItemEntity> findFavorites() {

        String predicate = "ZisFavorite = ?";
        // Matches rows whose ZisFavorite equals 1, which is how a true isFavorite is stored.
        // Results are ordered by Zposition and each gets a store lookup.
        String[] predicateParams = new String[]{"1"};
        String orderBy = "Zposition";

        return findWhere(predicate, predicateParams, orderBy);
    }

    public final List<OrderItemEntity> findByOrder(OrderEntity order) {

        String predicate = "Zorder = ?";
        String[] predicateParams = new String[]{String.valueOf(order.Z_PK)};
        // Lowest Zposition comes first, and ties put the larger ZtimeModified first. The order's
        // own store object is reused for every item instead of a lookup per row.
        String orderBy = "Zposition asc, ZtimeModified desc";
        return queryWhere(predicate, predicateParams, orderBy, order.store);
    }

    public final List<OrderItemEntity> findWhere(String predicate,
                                                 String[] predicateParams, String orderBy) {
        return queryWhere(predicate, predicateParams, orderBy, null);
    }

    private List<OrderItemEntity> queryWhere(String predicate,
                                             String[] predicateParams, String orderBy, StoreEntity store) {
        ArrayList<OrderItemEntity> orderItems = new ArrayList<>();

        OrderEntityDao orderEntityDao = new OrderEntityDao();
        StoreEntityDao storeEntityDao = new StoreEntityDao();
        OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
        OrderPackageDao orderPackageDao = new OrderPackageDao();

        Cursor cursor = null;
        try {
            cursor = database.query(true, tableName, columns, predicate,
                    predicateParams, null, null, orderBy, null);

            int resultCount = cursor.getCount();

            // On an empty result moveToFirst fails, but the loop then runs zero times and the list
            // stays empty.
            cursor.moveToFirst();

            for (int i = 0; i < resultCount; i++) {

                // Clone and source use findById, so they are loaded fully with menu items and
                // packages, while their own clone and source come from fetchById. Example: item A
                // has clone B whose source is A. A loads B through findById, and B loads A through
                // fetchById without going further.
                OrderItemEntity orderItem = new OrderItemEntity(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3) > 0,
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getInt(6),
                        DateUtils.parseIso8601DateTime(cursor.getString(7)),
                        cursor.getInt(8),
                        cursor.getDouble(9),
                        findById(cursor.getInt(10)),
                        findById(cursor.getInt(11)),
                        orderEntityDao.getOrderRef(cursor.getInt(12)),
                        store != null ? store : storeEntityDao.findById(cursor.getInt(13)),
                        cursor.getString(14),
                        cursor.getInt(15) > 0,
                        cursor.getString(16));

                orderItem.orderMenuItems = orderMenuItemDao.findByOrderItem(orderItem);
                orderItem.orderPackages = orderPackageDao.findByOrderItem(orderItem);

                orderItems.add(orderItem);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            // Errors are logged, and the list still holds the items built before the failure.
            Logger.logError("Error calling OrderItemEntityDAO.getOrderItemsForOrder Method params: "
                    + Arrays.toString(new Object[]{predicate, orderBy}), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return orderItems;
    }

    public final void deleteNonFavorites() {

        OrderEntityDao orderDao = new OrderEntityDao();

        database.beginTransaction();
        try {

            // Removes non-favorite items except those in the current order. A row whose Zorder is
            // NULL is kept, because NULL <> ? is not true in SQL. Only this table is touched; the
            // menu item, food item and package rows are left alone.
            String whereClause = "ZisFavorite=0 AND Zorder <> ?";
            String[] whereArgs = new String[]{String.valueOf(orderDao.getCurrentOrderId())};
            database.delete(tableName, whereClause, whereArgs);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final SubwayEntity fetchFirstWithPredicate(String predicate,
                                                      String[] predicateParam) {
        // BaseDao's generic lookup, answered by fetchFirst, so it also returns null on no match or
        // error.
        return fetchFirst(predicate, predicateParam);
    }

    /**
     * Every stored order item, for the entity explorer's list (called by reflection).
     */
    public final List<OrderItemEntity> getAll() {
        List<OrderItemEntity> all = new ArrayList<OrderItemEntity>();
        // Each key triggers one full findById, which also loads that item's menu items and
        // packages. The cost grows with the number of items times their children.
        for (int pk : distinctIntegers(database, tableName, "Z_PK"))
            all.add(findById(pk));
        return all;
    }
}
