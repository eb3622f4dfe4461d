/*
 * Maps rows of the ZFoodItemVariantEntity table to FoodItemVariantEntity objects and back, using
 * the database handle taken from the application's data manager when the DAO is built. Reads go
 * through readFirst, which fills an entity from the first matching row by column position. Writes
 * go through toContentValues, which produces the same columns by name. A key of 0 marks an entity
 * not yet stored: insert requires it, update and delete reject it, and insert replaces it with the
 * row id the database returns.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.FoodItemVariantEntity;
import com.bridabex.subway.entities.SubwayEntity;

public class FoodItemVariantDao extends BaseDao {

    /**
     * Order matters: readFirst reads each value by its index in this array, so adding or moving a
     * column means shifting every getX index there.
     */
    private final static String[] COLUMNS = {
            "Z_PK",
            "ZhalfPortion",
            "ZleftImage",
            "ZleftOverlayImage",
            "Zprice",
            "ZrightImage",
            "ZrightOverlayImage",
            "ZwholeImage",
            "ZwholeOverlayImage",
            "ZwholePortion",
            "ZbuildPosition",
            "ZpizzaVariantFoodItem"
    };

    private String tableName = "ZFoodItemVariantEntity";
    private SQLiteDatabase database;

    public FoodItemVariantDao() {
        this.database = SubwayApplication.getDataManager().getDatabase();
    }

    @Override
    public final SubwayEntity fetchFirstWithPredicate(String predicate, String[] params) {
        // Hands back the concrete FoodItemVariantEntity as the base type, or null when no row
        // matches.
        return readFirst(predicate, params);
    }

    public final FoodItemVariantEntity fetchByPrimaryKey(int key) {
        // 0 is the key of an unsaved entity, so no row can match and the query is skipped.
        if (key == 0) return null;
        return readFirst("Z_PK = ?", new String[]{String.valueOf(key)});
    }

    private FoodItemVariantEntity readFirst(String predicate, String[] params){
        Cursor c = null;
        try {
            // The first argument asks for distinct rows; order by and limit are null, so "first"
            // is whichever row the database returns first.
            c = database.query(true, tableName, COLUMNS, predicate, params, null, null, null, null);
            int count = c.getCount();
            if (count > 0) {
                c.moveToFirst();
                FoodItemVariantEntity entity = new FoodItemVariantEntity();
                entity.Z_PK = c.getInt(0);
                entity.halfPortion = c.getDouble(1);
                entity.leftImage = c.getString(2);
                entity.leftOverlayImage = c.getString(3);
                entity.price = c.getDouble(4);
                entity.rightImage = c.getString(5);
                entity.rightOverlayImage = c.getString(6);
                entity.wholeImage = c.getString(7);
                entity.wholeOverlayImage = c.getString(8);
                entity.wholePortion = c.getDouble(9);
                entity.buildPosition = c.getInt(10);
                // The relation column is selected but not resolved here, so a caller that later
                // passes this entity to insert or update must set pizzaVariantFoodItem first,
                // because toContentValues reads its key.
                entity.pizzaVariantFoodItem = null;
                return entity;
            }
        } finally {
            // Runs both on the return path and when the query throws, so the cursor is released
            // either way.
            Utilities.getInstance().closeCursor(c);
        }
        return null;
    }

    public final void insert(FoodItemVariantEntity entity) {
        //Check if this entity was in DB, should be no id
        if (entity.Z_PK != 0) {
            throw new AssertionError("foodItemVariant should not be in database.");
        }
        ContentValues contentValue = toContentValues(entity);
        // The returned row id becomes the key; SQLiteDatabase.insert returns -1 when the insert
        // fails, and that value would then be stored as the key.
        entity.Z_PK = (int) database.insert(tableName, null, contentValue);
    }

    public final void update(FoodItemVariantEntity entity) {
        //Should have id
        if (entity.Z_PK == 0){
            throw new AssertionError("foodItemVariant should be in database.");
        }
        ContentValues contentValue = toContentValues(entity);
        String strKey = String.valueOf(entity.Z_PK);
        database.update(tableName, contentValue, "Z_PK = ?", new String[]{strKey});
    }

    public final void delete(FoodItemVariantEntity entity) {
        //Should have id
        if (entity.Z_PK == 0){
            throw new AssertionError("foodItemVariant should be inserted in db.");
        }
        String strKey = String.valueOf(entity.Z_PK);
        database.delete(tableName, "Z_PK= ?", new String[]{strKey});
    }

    /**
     * Shared by insert and update so both write the same columns; pizzaVariantFoodItem must be
     * non-null because its key is read without a check.
     */
    private static ContentValues toContentValues(FoodItemVariantEntity foodItemVariant) {
        ContentValues contentValue = new ContentValues();
        // For insert the key is 0 and NULL is written, leaving the key to the database; for update
        // the existing key is written back unchanged.
        if (foodItemVariant.Z_PK != 0) {
            contentValue.put("Z_PK", foodItemVariant.Z_PK);
        } else {
            contentValue.putNull("Z_PK");
        }
        contentValue.put("ZhalfPortion", foodItemVariant.halfPortion);
        contentValue.put("ZleftImage", foodItemVariant.leftImage);
        contentValue.put("ZleftOverlayImage", foodItemVariant.leftOverlayImage);
        contentValue.put("Zprice", foodItemVariant.price);
        contentValue.put("ZrightImage", foodItemVariant.rightImage);
        contentValue.put("ZrightOverlayImage", foodItemVariant.rightOverlayImage);
        contentValue.put("ZwholeImage", foodItemVariant.wholeImage);
        contentValue.put("ZwholeOverlayImage", foodItemVariant.wholeOverlayImage);
        contentValue.put("ZwholePortion", foodItemVariant.wholePortion);
        contentValue.put("ZbuildPosition", foodItemVariant.buildPosition);
        contentValue.put("ZpizzaVariantFoodItem", foodItemVariant.pizzaVariantFoodItem.Z_PK);
        return contentValue;
    }
}
