/*
 * Stores order packages in the ZOrderPackageEntity table and keeps each package's menu items in
 * step through OrderMenuItemDao. insert writes the package first so that its new Z_PK is set
 * before the children are inserted, and delete removes the package row and then each child. Reads
 * rebuild a package from one row. getById resolves the owning order item through OrderItemDAO,
 * while findByOrderItem reuses the caller's order item and loads each package's menu items. Each
 * instance holds the database taken from the application's data manager when it is constructed.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OrderPackageDao extends BaseDao {

    /**
     * Column order is fixed, because the readers take Z_PK, package name and order item key from
     * cursor indexes 0, 1 and 2.
     */
    private static final String[] columns = new String[]{"Z_PK", "ZpackageName", "ZorderItem"};

    private String tableName = "ZOrderPackageEntity";
    private SQLiteDatabase database;

    public OrderPackageDao() {
        database = SubwayApplication.getDataManager().getDatabase();
    }

    public final void insert(OrderPackageEntity parentOrderPackage) {
        ContentValues cValues = new ContentValues();
        // A null Z_PK leaves the key to the database, and insertOrThrow returns the assigned row
        // id.
        cValues.putNull("Z_PK");
        cValues.put("ZpackageName", parentOrderPackage.packageName);
        // A package with no order item stores NULL here rather than a key.
        cValues.put("ZorderItem", parentOrderPackage.orderItem != null ? parentOrderPackage.orderItem.Z_PK : null);

        // insertOrThrow raises an SQLException on failure instead of returning -1, so the children
        // below are written only after the package row exists.
        parentOrderPackage.Z_PK = (int)this.database.insertOrThrow(this.tableName, null, cValues);
        OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
        if (parentOrderPackage.packageOrderMenuItems != null) {
            Iterator items = parentOrderPackage.packageOrderMenuItems.iterator();
            while (items.hasNext()) {
                OrderMenuItemEntity item = (OrderMenuItemEntity)items.next();
                // Each child gets this package as its parent only after Z_PK has been set above,
                // so the parent it carries holds the stored key.
                item.parentOrderPackage = parentOrderPackage;
                orderMenuItemDao.insertWithFoodItems(item);
            }
        }
    }

    /**
     * Rewrites all columns of the row with this Z_PK. Errors are logged and thrown again.
     */
    public final void update(OrderPackageEntity orderPackage) {
        ContentValues cValues = new ContentValues();
        cValues.put("Z_PK", Integer.valueOf(orderPackage.Z_PK));
        cValues.put("ZpackageName", orderPackage.packageName);
        cValues.put("ZorderItem", orderPackage.orderItem != null ? Integer.valueOf(orderPackage.orderItem.Z_PK) : null);

        try {
            this.database.update(this.tableName, cValues, "Z_PK = ?", new String[]{String.valueOf(orderPackage.Z_PK)});
        } catch (Exception ex) {
            Logger.logError("Error calling OrderPackageEntityDAO.update Method params: " + Arrays.toString(new Object[]{orderPackage}), ex);
            // The rethrow compiles without a throws clause because the try block can raise only
            // unchecked exceptions, and callers get the failure after it has been logged.
            throw ex;
        }
    }

    public final void delete(OrderPackageEntity orderPackage) {
        // The package row goes first, then each menu item through its own DAO.
        // packageOrderMenuItems must not be null here, because unlike insert there is no null
        // check.
        this.database.delete(this.tableName, "Z_PK = ?", new String[]{String.valueOf(orderPackage.Z_PK)});
        Iterator items = orderPackage.packageOrderMenuItems.iterator();
        while (items.hasNext()) {
            OrderMenuItemEntity entity = (OrderMenuItemEntity)items.next();
            new OrderMenuItemDao().delete(entity);
        }
    }

    public final OrderPackageEntity getById(int pk) {
        Cursor cursor = null;
        OrderPackageEntity entity = null;
        OrderItemDAO orderItemDAO = new OrderItemDAO();
        try {
            cursor = this.database.query(true, tableName, columns, "Z_PK = ?", new String[]{String.valueOf(pk)}, null, null, null, null);
            // Only the first matching row is read. If no row matches, or any exception is logged
            // and swallowed below, the method returns null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                entity = new OrderPackageEntity(cursor.getInt(0), cursor.getString(1), orderItemDAO.findById(cursor.getInt(2)));
            }
        } catch (Exception ex) {
            Logger.logError("Error calling OrderPackageEntityDAO.get Method params: " + Arrays.toString(new Object[]{pk}), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return entity;
    }

    public final ArrayList<OrderPackageEntity> findByOrderItem(OrderItemEntity orderItem) {
        ArrayList<OrderPackageEntity> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Rows are matched on the order item's key, and each package gets the caller's
            // orderItem object instead of a reload.
            cursor = this.database.query(true, this.tableName, columns, "ZorderItem = ?", new String[]{String.valueOf(orderItem.Z_PK)}, null, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; ++i) {
                    OrderPackageEntity entity = new OrderPackageEntity(cursor.getInt(0), cursor.getString(1), orderItem);
                    // The menu items are loaded per row, so each package found costs one more
                    // OrderMenuItemDao call.
                    entity.packageOrderMenuItems = new OrderMenuItemDao().findByOrderPackage(entity);
                    results.add(entity);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // If an exception occurs, the packages built before it stay in the returned list, so
            // the result can be partial rather than empty.
            Logger.logError("Error calling OrderPackageEntityDAO.getOrderPackagesForOrderItem Method params: " + Arrays.toString(new Object[]{orderItem}), ex);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return results;
    }

    /**
     * Every stored order package, for the entity explorer's list (called by reflection).
     */
    public final List<OrderPackageEntity> getAll() {
        List<OrderPackageEntity> all = new ArrayList<OrderPackageEntity>();
        // getById returns null for a key it cannot read, so the list can hold null entries.
        for (int pk : distinctIntegers(database, tableName, "Z_PK"))
            all.add(getById(pk));
        return all;
    }
}
