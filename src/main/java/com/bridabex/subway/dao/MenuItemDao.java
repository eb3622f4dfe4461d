/*
 * Maps rows of the ZMenuItemEntity SQLite table to MenuItemEntity objects and back. Writes pass
 * through toContentValues, which stores linked nutrition, store item collection, alias and
 * kids-combo objects as their Z_PK keys. Reads build entities by column position in
 * cursorToEntityWithNutrition, so every query must return columns in the order of columnNames. The
 * lookup methods turn those keys back into objects through other DAOs and through findReference,
 * which loads an alias target with no links of its own. Each query method catches and logs
 * exceptions, returns null or the rows built so far, and closes its cursor in finally.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.ComboValuesEntity;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.NutritionEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuItemDao extends BaseDao {
    /**
     * Column order here fixes the cursor indices read in cursorToEntityWithNutrition, e.g. index
     * 26 is Znutrition, 27 Zsic, 28 ZaliasFor and 36 ZkidsCombo; reordering or inserting a name
     * shifts every index after it.
     */
    private static final String[] columnNames = new String[]{ "Z_PK", "Zcalories", "Zcategory", "Zcategory2", "Zcolumn", "ZcomboCategory", "ZcomboColumn", "ZcomboPosition", "ZcomboPrice", "Zdesc", "ZdisplayName", "Zflags", "ZflavorFoodCategories", "ZimageName", "Zkey", "Zlabel1", "Zlabel2", "ZpackageName", "ZpackageQuantity", "Zposition", "ZprepTime", "Zprice", "Zprice6", "Zprice12", "ZpriceSalad", "ZtaxCode", "Znutrition", "Zsic", "ZaliasFor", "Zdisabled", "ZstartDate", "ZendDate", "Zversion", "ZdevOnly", "Zprice3", "ZoverlayImage", "ZkidsCombo", "Zprice4" };
    private String tableName = "ZMenuItemEntity";
    private SQLiteDatabase database;

    public MenuItemDao() {
        // The database handle is taken once at construction, so a DAO instance keeps using
        // whatever database the data manager returned at that moment.
        database = SubwayApplication.getDataManager().getDatabase();
    }

    /**
     * Satisfies the BaseDao contract by delegating to fetchFirstWhere, so lookups through the base
     * type also load variants and the associated menu.
     */
    @Override
    public final SubwayEntity fetchFirstWithPredicate(String where, String[] whereValues) {
        return fetchFirstWhere(where, whereValues);
    }

    /**
     * When added is false, Z_PK is put as NULL, which lets SQLite assign a new key on insert; when
     * true, the entity's own key is written, which update needs because it writes the whole row.
     */
    private static ContentValues toContentValues(MenuItemEntity obj, boolean added) {
        ContentValues content = new ContentValues();
        if (added == true)
            content.put("Z_PK", obj.Z_PK);
        else
            content.putNull("Z_PK");
        content.put("Zcalories", obj.calories);
        content.put("Zcategory", obj.category);
        content.put("Zcategory2", obj.category2);
        content.put("Zcolumn", obj.column);
        content.put("ZcomboCategory", obj.comboCategory);
        content.put("ZcomboColumn", obj.comboColumn);
        content.put("ZcomboPosition", obj.comboPosition);
        content.put("ZcomboPrice", obj.comboPrice);
        content.put("Zdesc", obj.desc);
        content.put("ZdisplayName", obj.displayName);
        content.put("Zflags", obj.flags);
        content.put("ZflavorFoodCategories", obj.flavorFoodCategories);
        content.put("ZimageName", obj.imageName);
        content.put("Zkey", obj.key);
        content.put("Zlabel1", obj.label1);
        content.put("Zlabel2", obj.label2);
        content.put("ZpackageName", obj.packageName);
        content.put("ZpackageQuantity", obj.packageQuantity);
        content.put("Zposition", obj.position);
        content.put("ZprepTime", obj.prepTime);
        content.put("Zprice", obj.price);
        content.put("Zprice6", obj.price6);
        content.put("Zprice12", obj.price12);
        content.put("ZpriceSalad", obj.priceSalad);
        content.put("ZtaxCode", obj.taxCode);
        // Linked entities are stored only by key; a null link is stored as NULL rather than as a
        // key value.
        content.put("Znutrition", obj.nutrition != null ? obj.nutrition.Z_PK : null);
        content.put("Zsic", obj.sic != null ? obj.sic.Z_PK : null);
        content.put("ZaliasFor", obj.aliasFor != null ? obj.aliasFor.Z_PK : null);
        // Booleans are stored as integers 1 or 0, matching the "> 0" checks used when reading
        // columns 29 and 33 back.
        content.put("Zdisabled", obj.disabled == true ? 1 : 0);
        content.put("ZstartDate", obj.startDate);
        content.put("ZendDate", obj.endDate);
        content.put("Zversion", obj.version);
        content.put("ZdevOnly", obj.devOnly == true ? 1 : 0);
        content.put("Zprice3", obj.price3);
        content.put("ZoverlayImage", obj.overlayImage);
        content.put("ZkidsCombo", obj.kidsCombo != null ? obj.kidsCombo.Z_PK : null);
        content.put("Zprice4", obj.price4);
        return content;
    }

    public final void insert(MenuItemEntity obj) {
        ContentValues content = toContentValues(obj, false);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is copied
        // into the entity without a check; the cast to int assumes ids fit in an int.
        int pk = (int)database.insert(tableName, null, content);
        obj.Z_PK = pk;
    }

    public final void update(MenuItemEntity obj) {
        ContentValues content = toContentValues(obj, true);
        try {
            String pk = String.valueOf(obj.Z_PK);
            // Rewrites every column of the row whose Z_PK matches; if no row matches, nothing
            // changes and no error is logged.
            database.update(tableName, content, "Z_PK = ?", new String[] { pk });
        } catch (Exception e) {
            Logger.logError("Error calling MenuItemEntityDAO.update Method params: " + Arrays.toString(new Object[] { obj }), e);
        }
    }

    /**
     * Builds an item from columns 0 to 37 only, ignoring any joined nutrition columns and using
     * the passed objects as the entity's links.
     */
    private static MenuItemEntity cursorToEntity(Cursor cursor, NutritionEntity nutrition, StoreItemCollectionEntity sic, MenuItemEntity aliasFor, ComboValuesEntity kidsCombo) {
        return cursorToEntityWithNutrition(cursor, nutrition, sic, aliasFor, kidsCombo, false);
    }

    private static MenuItemEntity cursorToEntityWithNutrition(Cursor cursor, NutritionEntity nutrition, StoreItemCollectionEntity sic, MenuItemEntity aliasFor, ComboValuesEntity kidsCombo, boolean withNutrition) {
        // Indices 26 to 28 and 36 are skipped here because those link objects are supplied by the
        // caller instead of being read from the row.
        MenuItemEntity obj = new MenuItemEntity(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getDouble(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getInt(18), cursor.getDouble(19), cursor.getInt(20), cursor.getDouble(21), cursor.getDouble(22), cursor.getDouble(23),  cursor.getDouble(24), cursor.getInt(25), nutrition, sic, aliasFor, cursor.getInt(29) > 0, cursor.getString(30), cursor.getString(31), cursor.getString(32), cursor.getInt(33) > 0, cursor.getDouble(34), cursor.getString(35), kidsCombo, cursor.getDouble(37));
        if (withNutrition)
            obj.nutrition = new NutritionEntity(cursor.getInt(38), cursor.isNull(39) ? Double.NaN : cursor.getDouble(39), cursor.isNull(40) ? Double.NaN : cursor.getDouble(40), cursor.isNull(41) ? Double.NaN : cursor.getDouble(41), cursor.isNull(42) ? Double.NaN : cursor.getDouble(42), cursor.isNull(43) ? Double.NaN : cursor.getDouble(43), cursor.getString(44), cursor.isNull(45) ? Double.NaN : cursor.getDouble(45), cursor.isNull(46) ? Double.NaN : cursor.getDouble(46), cursor.isNull(47) ? Double.NaN : cursor.getDouble(47), cursor.isNull(48) ? Double.NaN : cursor.getDouble(48), cursor.isNull(49) ? Double.NaN : cursor.getDouble(49), cursor.isNull(50) ? Double.NaN : cursor.getDouble(50), cursor.isNull(51) ? Double.NaN : cursor.getDouble(51), cursor.isNull(52) ? Double.NaN : cursor.getDouble(52), cursor.isNull(53) ? Double.NaN : cursor.getDouble(53), cursor.isNull(54) ? Double.NaN : cursor.getDouble(54), cursor.isNull(55) ? Double.NaN : cursor.getDouble(55), cursor.isNull(56) ? Double.NaN : cursor.getDouble(56), cursor.isNull(57) ? Double.NaN : cursor.getDouble(57), cursor.getString(58), cursor.isNull(59) ? Double.NaN : cursor.getDouble(59), cursor.isNull(60) ? Double.NaN : cursor.getDouble(60), cursor.isNull(61) ? Double.NaN : cursor.getDouble(61), cursor.isNull(62) ? Double.NaN : cursor.getDouble(62), cursor.isNull(63) ? Double.NaN : cursor.getDouble(63), cursor.isNull(64) ? Double.NaN : cursor.getDouble(64), cursor.isNull(65) ? Double.NaN : cursor.getDouble(65), cursor.isNull(66) ? Double.NaN : cursor.getDouble(66), cursor.isNull(67) ? Double.NaN : cursor.getDouble(67), cursor.isNull(68) ? Double.NaN : cursor.getDouble(68), cursor.isNull(69) ? Double.NaN : cursor.getDouble(69), cursor.isNull(70) ? Double.NaN : cursor.getDouble(70), cursor.isNull(71) ? Double.NaN : cursor.getDouble(71), null, obj);
        return obj;
    }

    public final MenuItemEntity findByPk(int pk) {
        // Unlike findMenuItemsByCollection, this resolves all four links with separate queries:
        // nutrition by column 26, store item collection by 27, alias by 28 and kids combo by 36.
        // It does not load variants.
        StoreItemCollectionDao sicDAO = new StoreItemCollectionDao();
        NutritionEntityDao nutritionDAO = new NutritionEntityDao();
        Cursor cursor = null;
        MenuItemEntity obj = null;
        try {
            String pkString = String.valueOf(pk);
            cursor = database.query(true, tableName, columnNames, "Z_PK = ?", new String[]{ pkString }, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The alias is loaded through findReference rather than findByPk, so the chain
                // stops after one step and a self-reference or alias loop cannot recurse.
                obj = cursorToEntity(cursor, nutritionDAO.get(cursor.getInt(26)), sicDAO.findById(cursor.getInt(27)), findReference(cursor.getInt(28)), new ComboValuesDao().get(cursor.getInt(36)));
            }
        } catch (Exception e) {
            Logger.logError("Error calling MenuItemEntityDAO.get Method params: " + Arrays.toString(new Object[] { pk }), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return obj;
    }

    /**
     * Returns a bare item with nutrition, collection, alias and kids combo left null; it serves as
     * the alias target for the other lookups, and a key with no row yields null.
     */
    public final MenuItemEntity findReference(int pk) {
        Cursor cursor = null;
        MenuItemEntity obj = null;
        // Reads the same table and columns as the other lookups, through this instance.
        MenuItemDao dao = this;
        try {
            String pkString = String.valueOf(pk);
            cursor = dao.database.query(true, dao.tableName, dao.columnNames, "Z_PK = ?", new String[]{ pkString }, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                obj = cursorToEntity(cursor, null, null, null, null);
            }
        } catch (Exception e) {
            Logger.logError("Error calling MenuItemEntityDAO.getRef Method params: " + Arrays.toString(new Object[] { pk }), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return obj;
    }

    public final ArrayList<MenuItemEntity> findMenuItemsByCollection(StoreItemCollectionEntity sic) {
        Cursor cursor = null;
        ArrayList<MenuItemEntity> results = new ArrayList<>();
        try {
            String pkString = String.valueOf(sic.Z_PK);
            // The LEFT JOIN keeps items that have no nutrition row, whose nutrition columns then
            // come back as NULL and are read as NaN. Rows are ordered by Zposition, so the list
            // follows display position.
            cursor = database.rawQuery("Select m.*, n.* From ZMenuItemEntity m LEFT Join ZNutritionEntity n On m.Znutrition = n.Z_PK WHERE (Zsic = ?) Order by m.Zposition ", new String[] { pkString });
            int numRows = cursor.getCount();
            // moveToFirst runs before the count check; with zero rows the loop below is skipped
            // and an empty list is returned.
            cursor.moveToFirst();
            if (numRows > 0) {
                for (int i = 0; i < numRows; i++) {
                    // The caller's collection object is reused as each item's link instead of
                    // being loaded again, and nutrition comes from the joined columns rather than
                    // a separate query.
                    MenuItemEntity obj = cursorToEntityWithNutrition(cursor, null, sic, findReference(cursor.getInt(28)), new ComboValuesDao().get(cursor.getInt(36)), true);
                    results.add(obj);

                    // Get Menu Item Variants
                    MenuItemVariantDao variantDao = new MenuItemVariantDao();
                    // Variants are loaded with a separate query per item after the item is added,
                    // so an exception here leaves a list that holds the item without its variants
                    // and stops the loop.
                    obj.variants = variantDao.getMenuItemVariantsForMenuItem(obj);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.logError("Error calling MenuItemEntityDAO.getMenuItemsForStoreItemCollection Method params: " + Arrays.toString(new Object[] { sic }), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return results;
    }

    public final ArrayList<MenuItemEntity> findByPackage(StoreItemCollectionEntity sic, String packageName, boolean emptyQuantity) {
        Cursor cursor = null;
        ArrayList<MenuItemEntity> results = new ArrayList<>();
        NutritionEntityDao nutritionDAO = new NutritionEntityDao();
        try {
            String pkString = String.valueOf(sic.Z_PK);
            // Selects either items with a package quantity of zero or those with a positive one;
            // e.g. emptyQuantity true gives the filter "(Zsic = ?) And (ZpackageName = ?) AND
            // (ZpackageQuantity = 0)".
            String quantityClause = emptyQuantity == true ? "(ZpackageQuantity = 0)" : "(ZpackageQuantity > 0)";
            // Results are ordered by ZpackageQuantity in ascending order, so the smallest package
            // comes first.
            cursor = database.query(true, tableName, columnNames, "(Zsic = ?) And (ZpackageName = ?) AND " + quantityClause, new String[]{ pkString, packageName }, null, null, "ZpackageQuantity", null);
            int numRows = cursor.getCount();
            cursor.moveToFirst();
            if (numRows > 0) {
                for (int i = 0; i < numRows; i++) {
                    // Items are built with the caller's collection and their own nutrition, alias
                    // and kids combo, but without variants.
                    MenuItemEntity obj = cursorToEntity(cursor, nutritionDAO.get(cursor.getInt(26)), sic, findReference(cursor.getInt(28)), new ComboValuesDao().get(cursor.getInt(36)));
                    results.add(obj);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.logError("Error calling MenuItemEntityDAO.getMenuItemsForPackage Method params: " + Arrays.toString(new Object[] { sic, packageName }), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return results;
    }

    /**
     * The where clause and its arguments come from the caller and are passed straight to the
     * query; only the first matching row is used even if several match.
     */
    public final MenuItemEntity fetchFirstWhere(String where, String[] whereValues) {
        Cursor cursor = null;
        MenuItemEntity obj = null;
        StoreItemCollectionDao sicDAO = new StoreItemCollectionDao();
        NutritionEntityDao nutritionDAO = new NutritionEntityDao();
        try {
            cursor = database.query(true, tableName, columnNames, where, whereValues, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                obj = cursorToEntity(cursor, nutritionDAO.get(cursor.getInt(26)), sicDAO.findById(cursor.getInt(27)), findReference(cursor.getInt(28)), new ComboValuesDao().get(cursor.getInt(36)));

                // Get Menu Item Variants
                MenuItemVariantDao variantDao = new MenuItemVariantDao();
                // Only this lookup and findMenuItemsByCollection fill variants, and only this one
                // adds the associated menu; a null menu leaves obj.menus unchanged.
                obj.variants = variantDao.getMenuItemVariantsForMenuItem(obj);
                MenuEntity menu = obj.getAssociatedMenu();
                if (menu != null)
                    obj.menus.add(menu);
            }
        } catch (Exception e) {
            Logger.logError("Error calling MenuItemEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[] { where, whereValues }), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return obj;
    }

    /**
     * Runs a caller-supplied filter and ordering; orderBy may be null for unspecified order.
     */
    public final ArrayList<MenuItemEntity> findAllWhere(String query, String[] queryValues, StoreItemCollectionEntity sic, String orderBy) {
        MenuItemVariantDao menuItemVariantDao = new MenuItemVariantDao();

        Cursor cursor = null;
        ArrayList<MenuItemEntity> results = new ArrayList<>();
        NutritionEntityDao nutritionDAO = new NutritionEntityDao();
        try {
            cursor = database.query(true, tableName, columnNames, query, queryValues, null, null, orderBy, null);
            int numRows = cursor.getCount();
            cursor.moveToFirst();
            if (numRows > 0) {
                for (int i = 0; i < numRows; i++) {
                    // Every item gets the passed collection, whatever its own Zsic column holds,
                    // and no variants are loaded.
                    MenuItemEntity obj = cursorToEntity(cursor, nutritionDAO.get(cursor.getInt(26)), sic, findReference(cursor.getInt(28)), new ComboValuesDao().get(cursor.getInt(36)));
                    results.add(obj);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Only the filter text is logged, not its arguments or ordering.
            Logger.logError("Error calling MenuItemEntityDAO.getMenuItemsByQuery Method params: " + Arrays.toString(new Object[] { query }), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return results;
    }

    /**
     * Every stored menu item, for the entity explorer's list (called by reflection).
     */
    public final List<MenuItemEntity> getAll() {
        List<MenuItemEntity> all = new ArrayList<MenuItemEntity>();
        // Each key is loaded with its own findByPk call, so a key whose lookup fails adds a null
        // entry to the list.
        for (int pk : distinctIntegers(database, tableName, "Z_PK"))
            all.add(findByPk(pk));
        return all;
    }
}
