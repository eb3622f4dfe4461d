/*
 * Stores and loads order menu item rows in the ZOrderMenuItemEntity SQLite table, turning each row
 * into an OrderMenuItemEntity and back. The write methods (insertRecursive, updateRecursive,
 * delete) walk the in-memory tree of child menu items and pass food items to OrderFoodItemDAO. The
 * read methods rebuild references by looking up each stored foreign key through other DAOs, and
 * each finder fills in a different amount of children and food items. All methods share one
 * SQLiteDatabase taken at construction, and all of them read cursor columns by their position in
 * COLUMNS. Z_PK links everything: 0 means not stored, and a parent must get its key before its
 * children are written.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.OrderComboEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**关于订单菜单明细 Database表操作类*/
public class OrderMenuItemDao extends BaseDao {
    /**
     * Column order is fixed. Every reader indexes cursor columns by their position in this array:
     * 0 is the key, 6 to 11 and 15 are foreign keys, and 12 is the flags string. Adding or
     * reordering a name shifts every getInt, getDouble and getString index below.
     */
    private static final String[] COLUMNS = {"Z_PK", "ZitemPrice", "Zposition", "Zquantity", "ZtotalCalories", "ZtotalPrice", "ZmenuItem", "ZmenuItemVariant", "ZorderCombo", "ZorderItem", "ZparentOrderCombo", "ZparentOrderPackage", "Zflags", "ZtotalItemCalories", "ZtotalItemPrice", "ZparentOrderMenuItem"};
    /**数据库表名称*/
    private String tableName;
    /**数据库操作对象*/
    private SQLiteDatabase database;
    
    public OrderMenuItemDao()
    {
        this.tableName = "ZOrderMenuItemEntity";
        // The database is fetched once here and used by every method of this instance. Each helper
        // DAO created in the methods below fetches it again on its own.
        this.database = SubwayApplication.getDataManager().getDatabase();
    }
    
    /**向database中插入一个OrderMenuItem对应数据（增）*/
    public final void insert(OrderMenuItemEntity orderMenuItem)
    {
        // Passes false, so this entity's own food items are not written. insertRecursive passes
        // true for every child, though, so the food items of child menu items are still inserted.
        insertRecursive(orderMenuItem, false);
    }
    /**向database中插入一个OrderMenuItem 及它对应的servingentity和子itementity对应数据（递归）*/
    public final void insertRecursive(OrderMenuItemEntity newOrderMenuItem, boolean isProcessOrderFoodItems)
    {
        // 数据库表列名和内容打包
        ContentValues values = new ContentValues();
        // A null key lets SQLite assign the row id. Any Z_PK already on the entity is ignored and
        // then overwritten by the returned id.
        values.putNull("Z_PK");
        values.put("ZitemPrice", newOrderMenuItem.itemPrice);
        values.put("Zposition", Integer.valueOf(newOrderMenuItem.position));
        values.put("Zquantity", Integer.valueOf(newOrderMenuItem.quantity));
        values.put("ZtotalCalories", Integer.valueOf(newOrderMenuItem.totalCalories));
        values.put("ZtotalPrice", Double.valueOf(newOrderMenuItem.totalPrice));
        // Each reference is stored as the referenced entity's Z_PK, or NULL when the reference is
        // unset. A referenced entity that was never saved still has Z_PK 0, so 0 is stored rather
        // than NULL.
        values.put("ZmenuItem", newOrderMenuItem.menuItem != null ? Integer.valueOf(newOrderMenuItem.menuItem.Z_PK) : null);
        values.put("ZmenuItemVariant", newOrderMenuItem.menuItemVariant != null ? Integer.valueOf(newOrderMenuItem.menuItemVariant.Z_PK) : null);
        values.put("ZorderCombo", newOrderMenuItem.orderCombo != null ? Integer.valueOf(newOrderMenuItem.orderCombo.Z_PK) : null);
        values.put("ZorderItem", newOrderMenuItem.orderItem != null ? Integer.valueOf(newOrderMenuItem.orderItem.Z_PK) : null);
        values.put("ZparentOrderCombo", newOrderMenuItem.parentOrderCombo != null ? Integer.valueOf(newOrderMenuItem.parentOrderCombo.Z_PK) : null);
        values.put("ZparentOrderPackage", newOrderMenuItem.parentOrderPackage != null ? Integer.valueOf(newOrderMenuItem.parentOrderPackage.Z_PK) : null);
        values.put("Zflags", newOrderMenuItem.flags);
        values.put("ZtotalItemCalories", Integer.valueOf(newOrderMenuItem.totalItemCalories));
        values.put("ZtotalItemPrice", Double.valueOf(newOrderMenuItem.totalItemPrice));
        // For children, this parent link is filled in by the loop below before their own insert
        // runs, so it carries the parent's newly assigned key.
        values.put("ZparentOrderMenuItem", newOrderMenuItem.parentOrderMenuItem != null ? Integer.valueOf(newOrderMenuItem.parentOrderMenuItem.Z_PK) : null);
        
        // The key must be written back before the children and food items below are stored,
        // because their parent links are built from this Z_PK. SQLiteDatabase.insertOrThrow throws
        // when it fails, so no children are stored under a missing parent key.
        newOrderMenuItem.Z_PK=(int)this.database.insertOrThrow(this.tableName, null, values);// write operation to entity
        // then insert child entity data to database
        OrderFoodItemDAO dao;
        // Children are inserted only after the parent row exists, and the recursion is depth
        // first: the parent, then the first child, then that child's children, then the next
        // child.
        if (newOrderMenuItem.childOrderMenuItems != null) {
            for (OrderMenuItemEntity childOrderMenuItem : newOrderMenuItem.childOrderMenuItems) {
                // A child that already names a parent keeps it, and only a missing link is filled.
                // A child listed here but pointing at another entity is therefore stored under
                // that other parent.
                if (childOrderMenuItem.parentOrderMenuItem == null) {
                    childOrderMenuItem.parentOrderMenuItem = newOrderMenuItem;
                }
                // Children always get true, whatever flag this call received, so their food items
                // are written as well.
                insertRecursive(childOrderMenuItem, true);
            }
        }
        
        // Food items are written after the children and after this row has its key. Each one is
        // pointed at this entity first, so it refers to the stored item when OrderFoodItemDAO
        // inserts it.
        if (isProcessOrderFoodItems && newOrderMenuItem.orderFoodItems != null) {
            for (OrderFoodItemEntity orderFoodItem : newOrderMenuItem.orderFoodItems) {
                orderFoodItem.orderMenuItem = newOrderMenuItem;
                dao = new OrderFoodItemDAO();
                dao.insert(orderFoodItem);
            }
        }
    }
    /**向database中插入一个OrderMenuItem 以及它对应的servingentity和子itementity对应数据（递归 增）*/
    public final void insertWithFoodItems(OrderMenuItemEntity orderMenuItem)
    {
        // Same as insert, except that this entity's own food items are inserted too.
        insertRecursive(orderMenuItem, true);
    }
    /**更新一个OrderMenuItem对应数据（改）*/
    public final void update(OrderMenuItemEntity orderMenuItem)
    {
        // Passes false, so this entity's food items are left untouched, while its children are
        // still updated together with their food items.
        updateRecursive(orderMenuItem, false);
    }
    /** Inserts an entity never stored before (Z_PK 0), otherwise updates it. */
    public final void save(OrderMenuItemEntity orderMenuItem)
    {
        // Z_PK 0 marks an entity that was never inserted or that delete has reset. For example, a
        // loaded entity with key 42 is updated, but the same entity after delete is inserted again
        // under a new key.
        if (orderMenuItem.Z_PK == 0)
            insert(orderMenuItem);
        else
            update(orderMenuItem);
    }
    /** 更新一个 OrderMenuItem及对应的子itementity最近信息（递归改）*/
    public final void updateRecursive(OrderMenuItemEntity mOrderMenuItem, boolean isProcessedOrderFoodItems)
    {
        //数据库表列名和属性打包
        ContentValues values = new ContentValues();
        // The key is written with its current value, so the row keeps its key. The WHERE clause
        // below selects the row by that same value.
        values.put("Z_PK", Integer.valueOf(mOrderMenuItem.Z_PK));
        values.put("ZitemPrice", mOrderMenuItem.itemPrice);
        values.put("Zposition", Integer.valueOf(mOrderMenuItem.position));
        values.put("Zquantity", Integer.valueOf(mOrderMenuItem.quantity));
        values.put("ZtotalCalories", Integer.valueOf(mOrderMenuItem.totalCalories));
        values.put("ZtotalPrice", mOrderMenuItem.totalPrice);
        values.put("ZmenuItem", mOrderMenuItem.menuItem != null ? Integer.valueOf(mOrderMenuItem.menuItem.Z_PK) : null);
        values.put("ZmenuItemVariant", mOrderMenuItem.menuItemVariant != null ? Integer.valueOf(mOrderMenuItem.menuItemVariant.Z_PK) : null);
        values.put("ZorderCombo", mOrderMenuItem.orderCombo != null ? Integer.valueOf(mOrderMenuItem.orderCombo.Z_PK) : null);
        values.put("ZorderItem", mOrderMenuItem.orderItem != null ? Integer.valueOf(mOrderMenuItem.orderItem.Z_PK) : null);
        values.put("ZparentOrderCombo", mOrderMenuItem.parentOrderCombo != null ? Integer.valueOf(mOrderMenuItem.parentOrderCombo.Z_PK) : null);
        values.put("ZparentOrderPackage", mOrderMenuItem.parentOrderPackage != null ? Integer.valueOf(mOrderMenuItem.parentOrderPackage.Z_PK) : null);
        values.put("Zflags", mOrderMenuItem.flags);
        values.put("ZtotalItemCalories", Integer.valueOf(mOrderMenuItem.totalItemCalories));
        values.put("ZtotalItemPrice", mOrderMenuItem.totalItemPrice);
        values.put("ZparentOrderMenuItem", mOrderMenuItem.parentOrderMenuItem != null ? Integer.valueOf(mOrderMenuItem.parentOrderMenuItem.Z_PK) : null);
        
        //数据更新
        String[] args = {String.valueOf(mOrderMenuItem.Z_PK)};
        // A failed update is logged and thrown again, so children and food items are not updated.
        try {
            // SQLiteDatabase.update only rewrites a row whose Z_PK matches and never inserts one.
            // An entity or child with no stored row (key 0, or already deleted) is left out of the
            // table, and the call still goes on to its children.
            this.database.update(this.tableName, values, "Z_PK = ?", args);
        } catch (Exception e) {
            Logger.logError("Error calling OrderMenuItemEntityDAO.update Method params: " + Arrays.toString(new Object[]{mOrderMenuItem}), e);
            throw e;
        }
        OrderFoodItemDAO d;
        // As in insertRecursive, a child's missing parent link is set to this entity before the
        // child is updated, and children are always updated together with their food items.
        if (mOrderMenuItem.childOrderMenuItems != null) {
            for (OrderMenuItemEntity oi : mOrderMenuItem.childOrderMenuItems) {
                if (oi.parentOrderMenuItem == null) {
                    oi.parentOrderMenuItem = mOrderMenuItem;
                }
                updateRecursive(oi, true);
            }
        }
        // Each food item is pointed at this entity and passed to OrderFoodItemDAO.update. Nothing
        // here deletes food item rows that are no longer in the list.
        if (isProcessedOrderFoodItems && mOrderMenuItem.orderFoodItems != null) {
            for (OrderFoodItemEntity ofi : mOrderMenuItem.orderFoodItems) {
                ofi.orderMenuItem = mOrderMenuItem;
                d = new OrderFoodItemDAO();
                d.update(ofi);
            }
        }
    }
    /**删除一个 OrderMenuItem 及对应的 food item 和子 item（递归 删）*/
    public final void delete(OrderMenuItemEntity orderMenuItem)
    {
        // The row is removed by key before the related rows. An entity with Z_PK 0 matches no row,
        // but its food items and children below are still processed.
        String[] args = {String.valueOf(orderMenuItem.Z_PK)};
        this.database.delete(this.tableName, "Z_PK = ?", args);
        //数据删除
        if (orderMenuItem.orderFoodItems != null) {
            OrderFoodItemDAO foodItemDao = new OrderFoodItemDAO();
            for (OrderFoodItemEntity foodItem : orderMenuItem.orderFoodItems) {
                foodItemDao.delete(foodItem);
            }
        }
        // Each child is deleted recursively, which also removes that child's own listed food items
        // and children.
        if (orderMenuItem.childOrderMenuItems != null && orderMenuItem.childOrderMenuItems.size() > 0) {
            for (OrderMenuItemEntity child : orderMenuItem.childOrderMenuItems) {
                delete(child);
            }
        }
        // Resetting the key lets save treat the entity as new afterwards.
        orderMenuItem.Z_PK = 0;
    }
    /**
     * 查找 database中指定id对应entity，可选地同时读取子 item
     * column 主键
     */
    public final OrderMenuItemEntity get(int id, boolean isProcessChildren)
    {
        // Stays null when no row has this key or when any lookup throws, so callers get null
        // rather than an exception. get never fills the entity's own food items.
        OrderMenuItemEntity orderMenuItem = null;
        
        //方法需要用的数据表dao准备
        MenuItemDao menuItemDao = new MenuItemDao();
        MenuItemVariantDao menuItemVariantDao = new MenuItemVariantDao();
        OrderComboEntityDao orderComboDao = new OrderComboEntityDao();
        OrderItemDAO orderItemDao = new OrderItemDAO();
        OrderPackageDao orderPackageDao = new OrderPackageDao();
        Cursor cursor = null;//创建一个Cursor对象
        try {
            //按主键查询，query函数中的true表示distinct
            String id2 = String.valueOf(id);//convert integer to string
            // The distinct flag does not change the result of this primary key lookup, which
            // matches at most one row.
            cursor = this.database.query(true, this.tableName, COLUMNS, "Z_PK = ?", new String[]{id2}, null, null, null, null);//insert the querying data into cursor
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();//指向查找结果第一行数据
                //利用cursor的index函数定位colomn entity
                orderMenuItem = new OrderMenuItemEntity(cursor.getInt(0), cursor.getDouble(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getDouble(5), menuItemDao.findByPk(cursor.getInt(6)), menuItemVariantDao.fetchById(cursor.getInt(7)), orderComboDao.get(cursor.getInt(8)), orderItemDao.findById(cursor.getInt(9)), orderComboDao.get(cursor.getInt(10)), orderPackageDao.getById(cursor.getInt(11)), cursor.getString(12), cursor.getInt(13), cursor.getDouble(14), get(cursor.getInt(15), false));
                if (isProcessChildren) {
                    // findChildren reads one level only. Each child comes with its food items, but
                    // findChildren does not fill the child's own children, its orderItem is null,
                    // and its parent is this very object.
                    orderMenuItem.childOrderMenuItems = findChildren(orderMenuItem);//查找子 item
                }
            }
        } catch (Exception e) {
            // Errors from the query or from any helper DAO are logged with the requested id and
            // swallowed.
            Logger.logError("Error calling OrderMenuItemEntityDAO.get Method params: " + Arrays.toString(new Object[]{Integer.valueOf(id)}), e);
        } finally {
            Utilities.getInstance();
            // The cursor is closed whether the query found a row, found none or threw. If the
            // query itself failed, it is still null here.
            Utilities.closeCursor(cursor);
        }
        return orderMenuItem;
    }
    /**
     * 找到database中指定id对应entity，不读取关联entity
     * column 主键
     */
    public final OrderMenuItemEntity getRef(int id)
    {
        OrderMenuItemEntity orderMenuItem = null;
        
        Cursor cursor = null;
        try {
            String id2 = String.valueOf(id);
            cursor = this.database.query(true, this.tableName, COLUMNS, "Z_PK = ?", new String[]{id2}, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the row's own values are copied, all seven references are passed as null,
                // and no other table is read. If such an entity is passed to update, NULL is
                // written to every foreign key column.
                orderMenuItem = new OrderMenuItemEntity(cursor.getInt(0), cursor.getDouble(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getDouble(5), null, null, null, null, null, null, cursor.getString(12), cursor.getInt(13), cursor.getDouble(14), null);
            }
        } catch (Exception e) {
            Logger.logError("Error calling OrderMenuItemEntityDAO.getRef Method params: " + Arrays.toString(new Object[]{Integer.valueOf(id)}), e);
        } finally {
            Utilities.getInstance();
            Utilities.closeCursor(cursor);
        }
        return orderMenuItem;
    }
    /**find order menu items belonging to a certain order item*/
    public final ArrayList<OrderMenuItemEntity> findByOrderItem(OrderItemEntity parent)
    {
        // Holds the result: empty when nothing matches, and on failure it keeps the items built
        // before the error.
        ArrayList<OrderMenuItemEntity> ret = new ArrayList();
        
        Cursor cursor = null;
        
        MenuItemDao menuItemDao = new MenuItemDao();
        MenuItemVariantDao menuItemVariantDao = new MenuItemVariantDao();
        OrderComboEntityDao orderCombosDAO = new OrderComboEntityDao();
        OrderPackageDao orderPackageDAO = new OrderPackageDao();
        OrderFoodItemDAO orderFoodItemDAO = new OrderFoodItemDAO();
        try {
            String parentId = String.valueOf(parent.Z_PK);
            // Rows are matched on the ZorderItem foreign key. For example, an order item with Z_PK
            // 7 returns every row whose ZorderItem is 7, in no set order because no ORDER BY is
            // given.
            cursor = this.database.query(true, this.tableName, COLUMNS, "ZorderItem = ?", new String[]{parentId}, null, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                // The loop runs exactly count times and moves to the next row at the end of each
                // pass.
                for (int i = 0; i < count; i++) {
                    //OrderMenuItementity属性columns数据逐一传入
                    int id = cursor.getInt(0);
                    double itemPrice = cursor.getDouble(1);
                    int position = cursor.getInt(2);
                    int quantity = cursor.getInt(3);
                    int totalCalories = cursor.getInt(4);
                    double totalPrice = cursor.getDouble(5);
                    // Column 9, the order item key, is not read here. The passed parent object is
                    // used instead, so all returned items share that one instance.
                    MenuItemEntity menuItem = menuItemDao.findByPk(cursor.getInt(6));
                    MenuItemVariantEntity menuItemVariant = menuItemVariantDao.fetchById(cursor.getInt(7));
                    OrderComboEntity orderCombo = orderCombosDAO.get(cursor.getInt(8));
                    OrderComboEntity parentOrderCombo = orderCombosDAO.get(cursor.getInt(10));
                    OrderPackageEntity parentOrderPackage = orderPackageDAO.getById(cursor.getInt(11));
                    String flags = cursor.getString(12);
                    int totalItemCalories = cursor.getInt(13);
                    double totalItemPrice = cursor.getDouble(14);
                    // Each row's parent link costs another get call, which also loads that
                    // parent's ancestors.
                    OrderMenuItemEntity parentOrderMenuItem = get(cursor.getInt(15), false);
                    
                    //OrderMenuItem实例化，orderItem 为传入的 parent，并读取其 food item
                    OrderMenuItemEntity orderMenuItem = new OrderMenuItemEntity(id, itemPrice, position, quantity, totalCalories, totalPrice, menuItem, menuItemVariant, orderCombo, parent, parentOrderCombo, parentOrderPackage, flags, totalItemCalories, totalItemPrice, parentOrderMenuItem);
                    // This is the only finder in this class that fills both food items and
                    // children.
                    orderMenuItem.orderFoodItems = orderFoodItemDAO.findByOrderMenuItem(orderMenuItem);
                    // findChildren gives each child its food items but no grandchildren, so the
                    // returned tree is at most two levels deep.
                    orderMenuItem.childOrderMenuItems = findChildren(orderMenuItem);//子 menu item
                    //完成实例化之后装入返回的arraylist
                    ret.add(orderMenuItem);
                    
                    cursor.moveToNext();//移到下一行
                }
            }
        } catch (Exception e) {
            Logger.logError("Error calling OrderMenuItemEntityDAO.getOrderMenuItemsForOrderItem Method params: " + Arrays.toString(new Object[]{parent}), e);
        } finally {
            Utilities.getInstance();
            Utilities.closeCursor(cursor);
        }
        return ret;
    }
    /**find child order menu items of a certain order menu item */
    private List<OrderMenuItemEntity> findChildren(OrderMenuItemEntity parent)
    {
        // Uses the same row loop as findByOrderItem, but selects on ZparentOrderMenuItem.
        List<OrderMenuItemEntity> ret = new ArrayList();
        
        Cursor cursor = null;
        try {
            String parentId = String.valueOf(parent.Z_PK);
            cursor = this.database.query(true, this.tableName, COLUMNS, "ZparentOrderMenuItem = ?", new String[]{parentId}, null, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    int id = cursor.getInt(0);
                    double itemPrice = cursor.getDouble(1);
                    int position = cursor.getInt(2);
                    int quantity = cursor.getInt(3);
                    int totalCalories = cursor.getInt(4);
                    double totalPrice = cursor.getDouble(5);
                    MenuItemEntity menuItem = new MenuItemDao().findByPk(cursor.getInt(6));
                    MenuItemVariantEntity menuItemVariant = new MenuItemVariantDao().fetchById(cursor.getInt(7));
                    OrderComboEntity orderCombo = new OrderComboEntityDao().get(cursor.getInt(8));
                    OrderComboEntity parentOrderCombo = new OrderComboEntityDao().get(cursor.getInt(10));
                    OrderPackageEntity parentOrderPackage = new OrderPackageDao().getById(cursor.getInt(11));
                    String flags = cursor.getString(12);
                    int totalItemCalories = cursor.getInt(13);
                    double totalItemPrice = cursor.getDouble(14);
                    // The parent is the passed object rather than a fresh get. No ancestor chain
                    // is read, and each child points at the very entity it was found under.
                    OrderMenuItemEntity parentOrderMenuItem = parent;
                    
                    // The order item is passed as null, so children found here never carry an
                    // order item. Updating such a child later writes NULL to its ZorderItem
                    // column.
                    OrderMenuItemEntity orderMenuItem = new OrderMenuItemEntity(id, itemPrice, position, quantity, totalCalories, totalPrice, menuItem, menuItemVariant, orderCombo, null, parentOrderCombo, parentOrderPackage, flags, totalItemCalories, totalItemPrice, parentOrderMenuItem);
                    // Food items are loaded for each child, but the child's own children are not
                    // searched, which keeps this method from recursing.
                    orderMenuItem.orderFoodItems = new OrderFoodItemDAO().findByOrderMenuItem(orderMenuItem);
                    
                    ret.add(orderMenuItem);
                    
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.logError("Error calling OrderMenuItemEntityDAO.getOrderMenuItemsForOrderItem Method params: " + Arrays.toString(new Object[]{parent}), e);
        } finally {
            Utilities.getInstance();
            Utilities.closeCursor(cursor);
        }
        return ret;
    }
    /**find order menu items belonging to a certain order combo*/
    public final ArrayList<OrderMenuItemEntity> findByOrderCombo(OrderComboEntity parentOrderCombo)
    {
        ArrayList<OrderMenuItemEntity> ret = new ArrayList();
        
        MenuItemDao menuItemDao = new MenuItemDao();
        MenuItemVariantDao menuItemVariantDao = new MenuItemVariantDao();
        OrderComboEntityDao orderCombosDAO = new OrderComboEntityDao();
        OrderPackageDao orderPackageDAO = new OrderPackageDao();
        OrderFoodItemDAO orderFoodItemDAO = new OrderFoodItemDAO();
        Cursor cursor = null;
        try {
            String parentCombId = String.valueOf(parentOrderCombo.Z_PK);
            // Matches on ZparentOrderCombo. Column 10 is not read below, because the passed combo
            // becomes the parent combo of every result.
            cursor = this.database.query(true, this.tableName, COLUMNS, "ZparentOrderCombo = ?", new String[]{parentCombId}, null, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    int id = cursor.getInt(0);
                    double itemPrice = cursor.getDouble(1);
                    int position = cursor.getInt(2);
                    int quantity = cursor.getInt(3);
                    int totalCalories = cursor.getInt(4);
                    double totalPrice = cursor.getDouble(5);
                    MenuItemEntity menuItem = menuItemDao.findByPk(cursor.getInt(6));
                    MenuItemVariantEntity menuItemVariant = menuItemVariantDao.fetchById(cursor.getInt(7));
                    OrderComboEntity orderCombo = orderCombosDAO.get(cursor.getInt(8));
                    OrderPackageEntity parentOrderPackage = orderPackageDAO.getById(cursor.getInt(11));
                    String flags = cursor.getString(12);
                    int totalItemCalories = cursor.getInt(13);
                    double totalItemPrice = cursor.getDouble(14);
                    // As in the other finders, each parent menu item is loaded through get, which
                    // walks its ancestors.
                    OrderMenuItemEntity parentOrderMenuItem = get(cursor.getInt(15), false);
                    
                    // orderItem is null here and children are not filled. Only the food items are
                    // loaded, on the next line.
                    OrderMenuItemEntity orderMenuItem = new OrderMenuItemEntity(id, itemPrice, position, quantity, totalCalories, totalPrice, menuItem, menuItemVariant, orderCombo, null, parentOrderCombo, parentOrderPackage, flags, totalItemCalories, totalItemPrice, parentOrderMenuItem);
                    orderMenuItem.orderFoodItems = orderFoodItemDAO.findByOrderMenuItem(orderMenuItem);
                    ret.add(orderMenuItem);
                    
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.logError("Error calling OrderMenuItemEntityDAO.getOrderMenuItemsForOrderCombo Method params: " + Arrays.toString(new Object[]{parentOrderCombo}), e);
        } finally {
            Utilities.getInstance();
            Utilities.closeCursor(cursor);
        }
        return ret;
    }
    /**find order menu items belonging to a certain order package */
    public final ArrayList<OrderMenuItemEntity> findByOrderPackage(OrderPackageEntity parent)
    {
        
        ArrayList<OrderMenuItemEntity> ret = new ArrayList<OrderMenuItemEntity>();
        MenuItemDao menuItemDao = new MenuItemDao();
        MenuItemVariantDao menuItemVariantDao = new MenuItemVariantDao();
        OrderComboEntityDao orderCombosDAO = new OrderComboEntityDao();
        OrderItemDAO orderItemDao = new OrderItemDAO();
        Cursor cursor = null;
        try {
            String parentId = String.valueOf(parent.Z_PK);
            // Matches on ZparentOrderPackage. Unlike the other finders, this one reads the order
            // item from column 9 through OrderItemDAO, and it loads neither food items nor
            // children.
            cursor = this.database.query(true, this.tableName, COLUMNS, "ZparentOrderPackage = ?", new String[]{parentId}, null, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    int id = cursor.getInt(0);
                    double itemPrice = cursor.getDouble(1);
                    int position = cursor.getInt(2);
                    int quantity = cursor.getInt(3);
                    int totalCalories = cursor.getInt(4);
                    double totalPrice = cursor.getDouble(5);
                    MenuItemEntity menuItem = menuItemDao.findByPk(cursor.getInt(6));
                    MenuItemVariantEntity menuItemVariant = menuItemVariantDao.fetchById(cursor.getInt(7));
                    OrderComboEntity orderCombo = orderCombosDAO.get(cursor.getInt(8));
                    OrderItemEntity orderItem = orderItemDao.findById(cursor.getInt(9));
                    OrderComboEntity parentOrderCombo = orderCombosDAO.get(cursor.getInt(10));
                    OrderPackageEntity parentOrderPackage = parent;
                    String flags = cursor.getString(12);
                    int totalItemCalories = cursor.getInt(13);
                    double totalItemPrice = cursor.getDouble(14);
                    OrderMenuItemEntity parentOrderMenuItem = get(cursor.getInt(15), false);
                    
                    // The passed package is reused for every result instead of being reloaded from
                    // column 11.
                    ret.add(new OrderMenuItemEntity(id, itemPrice, position, quantity, totalCalories, totalPrice, menuItem, menuItemVariant, orderCombo, orderItem, parentOrderCombo, parentOrderPackage, flags, totalItemCalories, totalItemPrice, parentOrderMenuItem));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.logError("Error calling OrderMenuItemEntityDAO.getOrderMenuItemsForOrderPackage Method params: " + Arrays.toString(new Object[]{parent}), e);
        } finally {
            Utilities.getInstance();
            Utilities.closeCursor(cursor);
        }
        return ret;
    }

    /**
     * Every stored order menu item, for the entity explorer's list (called by reflection).
     */
    public final List<OrderMenuItemEntity> getAll() {
        List<OrderMenuItemEntity> all = new ArrayList<OrderMenuItemEntity>();
        // distinctIntegers comes from BaseDao. Each key it returns triggers a full get with its
        // reference lookups and ancestor chain, and a null from a failed get is added to the list
        // unchanged.
        for (int pk : distinctIntegers(database, tableName, "Z_PK"))
            all.add(get(pk, false));
        return all;
    }
}
