/*
 * Maps food items between the ZFoodItemEntity SQLite table and FoodItemEntity objects.
 * toContentValues and fromCursor are the two converters, and both depend on the column order in
 * columns. Writes go through save, which updates or inserts depending on whether the entity
 * already has a primary key. Reads build each item and also load linked rows (nutrition, store
 * item collection and pizza variant), each through its own DAO. Query methods log exceptions and
 * return null or the items gathered so far rather than throwing, and each closes its cursor in a
 * finally block.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.NutritionEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FoodItemDao extends BaseDao {
    private String tableName = "ZFoodItemEntity";
    /**
     * fromCursor reads by position in this array, so inserting or reordering a name shifts every
     * later index; 21 is Znutrition, 22 Zsic, 34 ZpizzaVariant and 35 ZdeluxePrice.
     */
    private static final String[] columns = new String[] { "Z_PK", "ZbuildPosition", "Zcalories", "Zcategory", "Zcategory2", "ZdefaultPriceStyle", "ZdefaultQuantityStyle", "Zdesc", "ZdisplayName", "Zflags", "Zgroup", "ZgroupStyle", "ZimageName", "Zkey", "ZoverlayImage", "Zposition", "Zprice", "ZsaladBuildPosition", "ZsaladLayerImageName", "ZsubLayerImageName", "ZtaxCode", "Znutrition", "Zsic", "Zdisabled", "ZstartDate", "ZendDate", "Zversion", "ZdevOnly", "ZbreakfastBuildPosition", "ZsmallLayerImageName", "ZsmallOverlayImage", "Zportion", "ZfourInchLayerImageName", "ZfourInchOverlayImage", "ZpizzaVariant", "ZdeluxePrice" };
    private SQLiteDatabase database;
    
    public FoodItemDao() {
        database = SubwayApplication.getDataManager().getDatabase();
    }
    
    /**
     * When setPrimaryKey is true, the entity's Z_PK is kept for an update; when it is false, a
     * null key is written so SQLite picks one on insert.
     */
    private static ContentValues toContentValues(FoodItemEntity entity, boolean setPrimaryKey) {
        ContentValues values = new ContentValues();
        
        if (setPrimaryKey) {
            values.put("Z_PK", entity.Z_PK);
        }
        else {
            values.putNull("Z_PK");
        }
        
        values.put("ZbuildPosition", entity.buildPosition);
        values.put("Zcalories", entity.calories);
        values.put("Zcategory", entity.category);
        values.put("Zcategory2", entity.category2);
        values.put("ZdefaultPriceStyle", entity.defaultPriceStyle);
        values.put("ZdefaultQuantityStyle", entity.defaultQuantityStyle);
        values.put("Zdesc", entity.desc);
        values.put("ZdisplayName", entity.displayName);
        values.put("Zflags", entity.flags);
        values.put("Zgroup", entity.group);
        values.put("ZgroupStyle", entity.groupStyle);
        values.put("ZimageName", entity.imageName);
        values.put("Zkey", entity.key);
        values.put("ZoverlayImage", entity.overlayImage);
        values.put("Zposition", entity.position);
        values.put("Zprice", entity.price);
        values.put("ZsaladBuildPosition", entity.saladBuildPosition);
        values.put("ZsaladLayerImageName", entity.saladLayerImageName);
        values.put("ZsubLayerImageName", entity.subLayerImageName);
        values.put("ZtaxCode", entity.taxCode);
        // Related entities are stored as their Z_PK, or as NULL when the reference is missing, so
        // they need a key before this item is saved.
        values.put("Znutrition", (entity.nutrition != null) ? entity.nutrition.Z_PK : null);
        values.put("Zsic", (entity.sic != null) ? entity.sic.Z_PK : null);
        // Booleans are written as 1 or 0, and fromCursor turns them back with a greater-than-zero
        // test.
        values.put("Zdisabled", (entity.disabled ? 1 : 0));
        values.put("ZstartDate", entity.startDate);
        values.put("ZendDate", entity.endDate);
        values.put("Zversion", entity.version);
        values.put("ZdevOnly", (entity.devOnly ? 1 : 0));
        values.put("ZbreakfastBuildPosition", entity.breakfastBuildPosition);
        values.put("ZsmallLayerImageName", entity.smallLayerImageName);
        values.put("ZsmallOverlayImage", entity.smallOverlayImage);
        values.put("Zportion", entity.portion);
        values.put("ZfourInchLayerImageName", entity.fourInchLayerImageName);
        values.put("ZfourInchOverlayImage", entity.fourInchOverlayImage);
        values.put("ZpizzaVariant", (entity.pizzaVariant != null) ? entity.pizzaVariant.Z_PK : null);
        values.put("ZdeluxePrice", entity.deluxePrice);
        
        return values;
    }
    
    public void save(FoodItemEntity entity) {
        // A Z_PK of 0 marks an entity that has never been stored; any other value is treated as an
        // existing row and updated in place.
        if (entity.Z_PK != 0) {
            // Update the record
            ContentValues values = toContentValues(entity, true);
            
            try {
                String[] selectionArgs = new String[] { String.valueOf(entity.Z_PK) };
                // If no row has that Z_PK, the update changes nothing and no row is inserted.
                database.update(tableName, values, "Z_PK = ?", selectionArgs);
            }
            catch (Exception ex) {
                Logger.logError("Error calling FoodItemEntityDAO.update Method params: " + Arrays.toString(new Object[] { entity }), ex);
            }
        }
        else {
            // Insert the record
            ContentValues values = toContentValues(entity, false);
            // The returned row id becomes the entity's key, so a later save updates instead of
            // inserting again; Android returns -1 when the insert fails.
            entity.Z_PK = (int)database.insert(tableName, null, values);
        }
    }
    
    /**
     * The caller supplies the two related entities, which lets it skip or reuse those lookups; the
     * pizza variant is fetched here every time, by the id in column 34.
     */
    private static FoodItemEntity fromCursor(Cursor cursor, StoreItemCollectionEntity storeItemCollectionEntity, NutritionEntity nutritionEntity) {
        // Argument order must match both the FoodItemEntity constructor and the column indices;
        // columns 21 and 22 are skipped because their entities are passed in.
        FoodItemEntity entity = new FoodItemEntity(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14),
                cursor.getInt(15), cursor.getDouble(16), cursor.getInt(17), cursor.getString(18),
                cursor.getString(19), cursor.getInt(20), nutritionEntity, storeItemCollectionEntity,
                cursor.getInt(23) > 0, cursor.getString(24), cursor.getString(25), cursor.getString(26),
                cursor.getInt(27) > 0, cursor.getInt(28), cursor.getString(29), cursor.getString(30),
                cursor.getString(31), cursor.getString(32), cursor.getString(33),
                new com.bridabex.subway.dao.FoodItemVariantDao().fetchByPrimaryKey(cursor.getInt(34)),
                cursor.getDouble(35));

        return entity;
    }
    
    public FoodItemEntity getByPrimaryKey(int primaryKey) {
        return fetchFirstWithPredicate("Z_PK = ?", new String[] { String.valueOf(primaryKey) });
    }
    
    /**
     * This lighter read leaves nutrition and the store item collection null, but fromCursor still
     * loads the pizza variant.
     */
    public FoodItemEntity getRefByPrimaryKey(int primaryKey) {
        FoodItemEntity entity = null;
        
        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[] { String.valueOf(primaryKey) };
            cursor = database.query(true, tableName, columns, "Z_PK = ?", selectionArgs, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                entity = fromCursor(cursor, null, null);
            }
        }
        catch (Exception ex) {
            Logger.logError("Error calling FoodItemEntityDAO.getRef Method params: " + Arrays.toString(new Object[] { primaryKey }), ex);
        }
        finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        
        return entity;
    }
    
    @Override
    public FoodItemEntity fetchFirstWithPredicate(String whereClause, String[] whereArgs) {
        FoodItemEntity entity = null;
        
        Cursor cursor = null;
        try {
            cursor = database.query(true, tableName, columns, whereClause, whereArgs, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                NutritionEntity nutrition = new NutritionEntityDao().get(cursor.getInt(21));
                entity = fromCursor(cursor, new StoreItemCollectionDao().findById(cursor.getInt(22)), nutrition);
            }
        }
        catch (Exception ex) {
            Logger.logError("Error calling FoodItemEntityDAO.fetchFirstWithPredicate Method params: " + Arrays.toString(new Object[] { whereClause, whereArgs }), ex);
        }
        finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        
        return entity;
    }
    
    public List<FoodItemEntity> fetchWithPredicate(String whereClause, String[] whereArgs) {
        List<FoodItemEntity> list = new ArrayList<FoodItemEntity>();
        // One StoreItemCollectionDao is reused for every row, while a new NutritionEntityDao is
        // created per row.
        StoreItemCollectionDao storeItemCollectionDao = new StoreItemCollectionDao();

        Cursor cursor = null;
        try {

            cursor = database.query(true, tableName, columns, whereClause, whereArgs, null, null, null, null);
            // The count check guards moveToFirst, so the do-while body never runs on an empty
            // cursor.
            boolean anyRows = (cursor.getCount() > 0);
            if (anyRows) {
              cursor.moveToFirst();
              
              do {
            	  StoreItemCollectionEntity itemCollection = storeItemCollectionDao.findById(cursor.getInt(22));
            	  NutritionEntity nutritionEntity = new NutritionEntityDao().get(cursor.getInt(21));
            	  list.add(fromCursor(cursor, itemCollection, nutritionEntity));
              } while (cursor.moveToNext());
          }
        }
        catch (Exception ex) {
        	// On failure, the returned list still holds the rows converted before the exception.
        	Logger.logError("Error calling FoodItemEntityDAO.fetchWithPredicate", ex);
        }
        finally
        {
            Utilities.getInstance().closeCursor(cursor);
        }
        
        return list;
    }
    
    /**
     * Returns the items of one store item collection, optionally narrowed by category and second
     * category, ordered by Zposition.
     */
    public List<FoodItemEntity> findForStoreItemCollection(StoreItemCollectionEntity storeItemCollectionEntity, String category, String category2) {
        List<FoodItemEntity> list = new ArrayList<FoodItemEntity>();
        
        String itemArg = String.valueOf(storeItemCollectionEntity.Z_PK);
        
        Cursor cursor = null;
        try {
            // For example, category "A" with no category2 gives "(Zsic = ?) And (Zcategory = ?)
            // And ZimageName <> ''" with arguments {collection's Z_PK, "A"}; category2 is ignored
            // whenever category is null.
            String whereClause = "(Zsic = ?)";
            String[] selectionArgs;
            if (category != null) {
                if (category2 != null) {
                    whereClause += " And (";
                    whereClause += "Zcategory = ?";
                    whereClause += " And ";
                    whereClause += "Zcategory2 = ?";
                    whereClause += ")";
                    
                    selectionArgs = new String[] { itemArg, category, category2 };
                }
                else {
                    whereClause += " And (";
                    whereClause += "Zcategory = ?";
                    whereClause += ")";
                    
                    selectionArgs = new String[] { itemArg, category };
                }
            }
            else {
                selectionArgs = new String[] { itemArg };
            }
            // Items with an empty image name are dropped, and under SQL comparison rules a NULL
            // image name fails this test too.
            whereClause += " And ZimageName <> ''";
            
            cursor = database.query(true, tableName, columns, whereClause, selectionArgs, null, null, "Zposition", null);
            int numOfRows = cursor.getCount();
            
            if (numOfRows > 0) {
                cursor.moveToFirst();
                
                for (int i = 0; i < numOfRows; i++) {
                    NutritionEntity nutritionEntity = new NutritionEntityDao().get(cursor.getInt(21));
                    // The passed-in collection is attached directly rather than reloaded, since
                    // every row matched its Z_PK.
                    list.add(fromCursor(cursor, storeItemCollectionEntity, nutritionEntity));
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception ex) {
            Logger.logError("Error calling FoodItemEntityDAO.findFoodItemsForStoreItemCollection Method params: " + Arrays.toString(new Object[] { storeItemCollectionEntity, category, category2 }), ex);
        }
        finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return list;
    }

    /**
     * Every stored food item, for the entity explorer's list (called by reflection).
     */
    public final List<FoodItemEntity> getAll() {
        List<FoodItemEntity> all = new ArrayList<FoodItemEntity>();
        // distinctIntegers is given the Z_PK column, and each key is loaded by a full
        // getByPrimaryKey, so every item costs its own query plus its related lookups. A key that
        // fails to load adds null to the list.
        for (int pk : distinctIntegers(database, tableName, "Z_PK"))
            all.add(getByPrimaryKey(pk));
        return all;
    }
}
