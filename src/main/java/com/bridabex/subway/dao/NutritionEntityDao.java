/*
 * Reads and writes rows of the ZNutritionEntity table as NutritionEntity objects, using the
 * database handle taken from the application's data manager when the DAO is built. get turns one
 * row into an entity by column position. It maps numeric NULLs to Double.NaN and resolves the food
 * item and menu item keys through FoodItemDao and MenuItemDao. save picks an update or an insert
 * by whether the entity's Z_PK is zero, and getAll calls get once for each distinct key. Errors in
 * get and in the update branch of save are logged rather than thrown.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.NutritionEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class NutritionEntityDao extends BaseDao{
	private String tableName = "ZNutritionEntity";
	/**
	 * Set once in the constructor; every query and write in this class goes through this handle.
	 */
	private SQLiteDatabase database;
    public NutritionEntityDao() {
    	database = SubwayApplication.getDataManager().getDatabase();
    }
	
    //columns for SQL table
    private static final String[] columns = {
            "Z_PK", "Zcalcium", "Zcalories", "ZcaloriesFromFat", "Zcarbohydrates", "Zcholesterol", "Zdesc", "ZdietaryFiber", "Ziron", "Zmagnesium", "Zmanganese", "ZmonounsaturatedFat", "Zniacin", "Zphosphorous", "ZpolyunsaturatedFat", "Zpotassium", "Zprotein", "Zriboflavin", "ZsaturatedFat", "ZservingSize", "ZservingSizeUnit", "Zsodium", "Zsugars", "Zthiamin", "ZtotalFat", "ZtransFat", "ZvitamineA", "ZvitamineB3", "ZvitamineB5", "ZvitamineB6", "ZvitamineB12", "ZvitamineC", "ZvitamineE", "Zzinc", "ZfoodItem", "ZmenuItem"
    };
    
    /**
     * Returns the entity whose Z_PK equals ID, or null when no row matches or any step throws,
     * since the exception is caught and only logged.
     */
    public NutritionEntity get(int ID)
    {
    	
        // Both lookup DAOs are built before the query runs, so they are created on every call even
        // when no row is found.
        FoodItemDao foodItemDao = new FoodItemDao();
    	MenuItemDao menuItemDao = new MenuItemDao();
    	NutritionEntity menuItem = null;
    	Cursor cursor = null;
    	try {
          // Only the first row of the cursor is used, so any further rows with the same Z_PK are
          // ignored.
          cursor = database.query(true, tableName, columns, "Z_PK" + " = ?", new String[] { String.valueOf(ID) }, null, null, null, null);
          if (cursor.getCount() > 0)
          {
           cursor.moveToFirst();
           // Arguments follow the columns array by index, so adding or reordering a column means
           // changing both. Indexes 6 and 20 are read as strings and 34 and 35 as integer keys.
           // Every other index from 1 to 33 becomes a double, with NULL mapped to Double.NaN, so
           // callers must test with Double.isNaN rather than compare to zero. For example, a row
           // with Zcalcium NULL and Zcalories 250 yields NaN and 250.0.
           menuItem = new NutritionEntity(cursor.getInt(0), 
        		   							cursor.isNull(1) ? Double.NaN : cursor.getDouble(1),
        		   							cursor.isNull(2) ? Double.NaN : cursor.getDouble(2), 
        		   							cursor.isNull(3) ? Double.NaN : cursor.getDouble(3), 
        		   							cursor.isNull(4) ? Double.NaN : cursor.getDouble(4), 
        		   							cursor.isNull(5) ? Double.NaN : cursor.getDouble(5), 
        		   							cursor.getString(6), 
        		   							cursor.isNull(7) ? Double.NaN : cursor.getDouble(7),
        		   							cursor.isNull(8) ? Double.NaN : cursor.getDouble(8), 
        		   							cursor.isNull(9) ? Double.NaN : cursor.getDouble(9), 
        		   							cursor.isNull(10) ? Double.NaN : cursor.getDouble(10),  
        		   							cursor.isNull(11) ? Double.NaN : cursor.getDouble(11),  
        		   							cursor.isNull(12) ? Double.NaN : cursor.getDouble(12),  
        		   							cursor.isNull(13) ? Double.NaN : cursor.getDouble(13), 
        		   							cursor.isNull(14) ? Double.NaN : cursor.getDouble(14),  
        		   							cursor.isNull(15) ? Double.NaN : cursor.getDouble(15), 
        		   							cursor.isNull(16) ? Double.NaN : cursor.getDouble(16), 
        		   							cursor.isNull(17) ? Double.NaN : cursor.getDouble(17), 
        		   							cursor.isNull(18) ? Double.NaN : cursor.getDouble(18), 
        		   							cursor.isNull(19) ? Double.NaN : cursor.getDouble(19), 
        		   							cursor.getString(20), 
        		   							cursor.isNull(21) ? Double.NaN : cursor.getDouble(21), 
        		   							cursor.isNull(22) ? Double.NaN : cursor.getDouble(22), 
        		   							cursor.isNull(23) ? Double.NaN : cursor.getDouble(23), 
        		   							cursor.isNull(24) ? Double.NaN : cursor.getDouble(24), 
        		   							cursor.isNull(25) ? Double.NaN : cursor.getDouble(25), 
        		   							cursor.isNull(26) ? Double.NaN : cursor.getDouble(26), 
        		   							cursor.isNull(27) ? Double.NaN : cursor.getDouble(27), 
        		   							cursor.isNull(28) ? Double.NaN : cursor.getDouble(28), 
        		   							cursor.isNull(29) ? Double.NaN : cursor.getDouble(29), 
        		   							cursor.isNull(30) ? Double.NaN : cursor.getDouble(30), 
        		   							cursor.isNull(31) ? Double.NaN : cursor.getDouble(31), 
        		   							cursor.isNull(32) ? Double.NaN : cursor.getDouble(32), 
        		   							cursor.isNull(33) ? Double.NaN : cursor.getDouble(33),
       		   								foodItemDao.getRefByPrimaryKey(cursor.getInt(34)),
       		   								menuItemDao.findReference(cursor.getInt(35)));   
          }
         } catch (Exception e) {
          // menuItem is assigned only after the constructor returns, so it stays null here and the
          // caller sees the same result as for a missing row.
          Logger.logError("Error calling NutritionEntityDAO.get Method params: " + Arrays.toString(new Object[] {ID}), e);
         } finally {
        	 // Runs whether the query succeeded, found no rows or threw; cursor is still null here
        	 // if database.query itself threw.
        	 Utilities.getInstance().closeCursor(cursor);
         }
    	return menuItem;    	
    }
    
    /**
     * Writes every column from the entity: a Z_PK of zero leads to an insert, and any other value
     * leads to an update of the row with that key.
     */
    public void save (NutritionEntity item)
    {	 
    	if(item.Z_PK != 0)
    	{
    		ContentValues values = new ContentValues();
    		// Z_PK is written with its own value, so the key of the updated row does not change.
    		values.put("Z_PK", item.Z_PK);
    		values.put("Zcalcium", item.calcium);
    		values.put("Zcalories", item.calories);
    		values.put("ZcaloriesFromFat", item.caloriesFromFat);
    		values.put("Zcarbohydrates", item.carbohydrates);
    		values.put("Zcholesterol", item.cholesterol);
    		values.put("Zdesc", item.desc);
    		values.put("ZdietaryFiber", item.dietaryFiber);
    		values.put("Ziron", item.iron);
    		values.put("Zmagnesium", item.magnesium);
    		values.put("Zmanganese", item.manganese);
    		values.put("ZmonounsaturatedFat", item.monounsaturatedFat);
    		values.put("Zniacin", item.niacin);
    		values.put("Zphosphorous", item.phosphorous);
    		values.put("ZpolyunsaturatedFat", item.polyunsaturatedFat);
    		values.put("Zpotassium", item.potassium);
    		values.put("Zprotein", item.protein);
    		values.put("Zriboflavin", item.riboflavin);
    		values.put("ZsaturatedFat", item.saturatedFat);
    		values.put("ZservingSize", item.servingSize);
    		values.put("ZservingSizeUnit", item.servingSizeUnit);
    		values.put("Zsodium", item.sodium);
    		values.put("Zsugars", item.sugars);
    		values.put("Zthiamin", item.thiamin);
    		values.put("ZtotalFat", item.totalFat);
    		values.put("ZtransFat", item.transFat);
    		values.put("ZvitamineA", item.vitamineA);
    		values.put("ZvitamineB3", item.vitamineB3);
    		values.put("ZvitamineB5", item.vitamineB5);
    		values.put("ZvitamineB6", item.vitamineB6);
    		values.put("ZvitamineB12", item.vitamineB12);
    		values.put("ZvitamineC", item.vitamineC);
    		values.put("ZvitamineE", item.vitamineE);
    		values.put("Zzinc", item.zinc);
    		// A missing food item or menu item stores NULL in the foreign key column instead of
    		// dereferencing the reference.
    		values.put("ZfoodItem", item.foodItem != null ? item.foodItem.Z_PK : null);
    		values.put("ZmenuItem", item.menuItem != null ? item.menuItem.Z_PK : null);
			try {
			    // If no row has this key, update changes nothing and no insert follows; failures
			    // are logged and not passed to the caller.
			    database.update(tableName, values, "Z_PK = ?", new String[] { String.valueOf(item.Z_PK)});
			} catch (Exception e)
			{
				Logger.logError("Error calling NutritionEntityDAO.update Method params: " + Arrays.toString(new Object[] {item}), e);
			}
    		}
    	else
    	{
    		ContentValues values = new ContentValues();
    		// Putting NULL into Z_PK leaves the key to the database, which returns the new row id
    		// from insert.
    		values.putNull("Z_PK");
    		values.put("Zcalcium", item.calcium);
    		values.put("Zcalories", item.calories);
    		values.put("ZcaloriesFromFat", item.caloriesFromFat);
    		values.put("Zcarbohydrates", item.carbohydrates);
    		values.put("Zcholesterol", item.cholesterol);
    		values.put("Zdesc", item.desc);
    		values.put("ZdietaryFiber", item.dietaryFiber);
    		values.put("Ziron", item.iron);
    		values.put("Zmagnesium", item.magnesium);
    		values.put("Zmanganese", item.manganese);
    		values.put("ZmonounsaturatedFat", item.monounsaturatedFat);
    		values.put("Zniacin", item.niacin);
    		values.put("Zphosphorous", item.phosphorous);
    		values.put("ZpolyunsaturatedFat", item.polyunsaturatedFat);
    		values.put("Zpotassium", item.potassium);
    		values.put("Zprotein", item.protein);
    		values.put("Zriboflavin", item.riboflavin);
    		values.put("ZsaturatedFat", item.saturatedFat);
    		values.put("ZservingSize", item.servingSize);
    		values.put("ZservingSizeUnit", item.servingSizeUnit);
    		values.put("Zsodium", item.sodium);
    		values.put("Zsugars", item.sugars);
    		values.put("Zthiamin", item.thiamin);
    		values.put("ZtotalFat", item.totalFat);
    		values.put("ZtransFat", item.transFat);
    		values.put("ZvitamineA", item.vitamineA);
    		values.put("ZvitamineB3", item.vitamineB3);
    		values.put("ZvitamineB5", item.vitamineB5);
    		values.put("ZvitamineB6", item.vitamineB6);
    		values.put("ZvitamineB12", item.vitamineB12);
    		values.put("ZvitamineC", item.vitamineC);
    		values.put("ZvitamineE", item.vitamineE);
    		values.put("Zzinc", item.zinc);
    		values.put("ZfoodItem", item.foodItem != null ? item.foodItem.Z_PK : null);
    		values.put("ZmenuItem", item.menuItem != null ? item.menuItem.Z_PK : null);
       		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so Z_PK then
       		// becomes -1, which a later save sends to the update branch; the long row id is cast
       		// down to int.
       		item.Z_PK = (int) database.insert(tableName, null, values);
    		
    		}
        
    }
    

	/**
	 * Every stored nutrition, for the entity explorer's list (called by reflection).
	 */
	public final List<NutritionEntity> getAll() {
		List<NutritionEntity> all = new ArrayList<NutritionEntity>();
		// Issues one get per key, so n rows cost n+1 queries plus the lookups inside each get, and
		// a key whose get fails adds a null entry.
		for (int pk : distinctIntegers(database, tableName, "Z_PK"))
			all.add(get(pk));
		return all;
	}
}
