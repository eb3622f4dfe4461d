/*
 * Maps rows of ZOrderComboEntity to OrderComboEntity objects and back, each row holding a price, a
 * combo key and an order menu item key. Reads rebuild the linked combo and menu item through
 * ComboDao and OrderMenuItemDao. They then fill comboOrderMenuItems with the items found for the
 * combo order. insert writes only the combo row, while delete removes the row and then each item
 * listed in the entity's comboOrderMenuItems.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.ComboEntity;
import com.bridabex.subway.entities.OrderComboEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderComboEntityDao extends BaseDao{

        private String tableName = "ZOrderComboEntity";
        private SQLiteDatabase database;
	
        public OrderComboEntityDao() {
                database = SubwayApplication.getDataManager().getDatabase();

    }
	
    //columns for SQL table
    private static final String[] columns = {
            "Z_PK", "Zprice", "Zcombo", "ZorderMenuItem"
    };
    
	/**
	 * Only this row is written; the items in comboOrderMenuItems are not inserted here. The
	 * generated key is stored back into the entity, and a failed insert throws.
	 */
	public void insert (OrderComboEntity entity)
	{	
		ContentValues values = new ContentValues();
		// NULL in Z_PK lets the database assign the key that insertOrThrow returns.
		values.putNull("Z_PK");
		values.put("Zprice", entity.price);
		values.put("Zcombo", entity.combo != null ? entity.combo.Z_PK : null);
		values.put("ZorderMenuItem", entity.orderMenuItem != null ? entity.orderMenuItem.Z_PK : null);
	    entity.Z_PK = (int) database.insertOrThrow(tableName, null, values);  	
	}
	
	/**
	 * Errors are logged and thrown again to the caller.
	 */
	public void update (OrderComboEntity entity)
	{
		ContentValues values = new ContentValues();
		values.put("Z_PK", entity.Z_PK);
		values.put("Zprice", entity.price);
		values.put("Zcombo", entity.combo != null ? entity.combo.Z_PK : null);
		values.put("ZorderMenuItem", entity.orderMenuItem != null ? entity.orderMenuItem.Z_PK : null);
		try {
		    database.update(tableName, values, "Z_PK = ?", new String[] { String.valueOf(entity.Z_PK)});
		} catch (Exception e)
		{
			Logger.logError("Error calling OrderComboEntityDAO.update Method params: " + Arrays.toString(new Object[] {entity}), e);
			// Rethrowing the caught Exception compiles without a throws clause because the try
			// body can only throw unchecked exceptions.
			throw e;
		}

	}
	
	public void delete(OrderComboEntity entity)
	{
		// The combo row is removed first. Only the child items held in the entity's in-memory list
		// are then deleted, so items stored for this combo but not loaded into comboOrderMenuItems
		// stay in the database. A null list deletes nothing more.
		database.delete(tableName, "Z_PK = ?", new String[] { String.valueOf(entity.Z_PK) });
		if (entity.comboOrderMenuItems != null)
		{
			OrderMenuItemDao dao = new OrderMenuItemDao();
			for (OrderMenuItemEntity orderMenuItem : entity.comboOrderMenuItems)
			{
				dao.delete(orderMenuItem);
			}
		}
	}
    
    /**
     * Returns null when no row has this key or any lookup throws.
     */
    public OrderComboEntity get(int ID)
    {
    	
        OrderMenuItemDao orderMenuItemDao = new OrderMenuItemDao();
    	ComboDao comboDao = new ComboDao();
    	OrderComboEntity orderComboEntity = null;
    	Cursor cursor = null;
    	try {
          cursor = database.query(true, tableName, columns, "Z_PK" + " = ?", new String[] { String.valueOf(ID) }, null, null, null, null);
          if (cursor.getCount() > 0)
          {
           cursor.moveToFirst();
           orderComboEntity = new OrderComboEntity(cursor.getInt(0), 
        		   							cursor.getDouble(1), 
        		   							comboDao.get(cursor.getInt(2)),
        		   							orderMenuItemDao.getRef(cursor.getInt(3))
        		   								);     
           // Must run after the constructor because findByOrderCombo takes the newly built entity
           // itself.
           orderComboEntity.comboOrderMenuItems = orderMenuItemDao.findByOrderCombo(orderComboEntity);
          }
         } catch (Exception e) {
          Logger.logError("Error calling OrderComboEntityDAO.get Method params: " + Arrays.toString(new Object[] {ID}), e);
         } finally {
        	 Utilities.getInstance().closeCursor(cursor);
         }
    	return orderComboEntity;
    }
    
	public ArrayList<OrderComboEntity> getOrderCombosForCombo (ComboEntity comboEntity)
	{
		ArrayList<OrderComboEntity> comboEntities = new ArrayList<OrderComboEntity>();
		Cursor cursor = null;
		OrderMenuItemDao dao = new OrderMenuItemDao();
		try
		{
			// Rows are filtered by the combo's key, and the passed comboEntity is reused for every
			// result instead of loading column 2 again.
			cursor = database.query(true, tableName, columns, "Zcombo" + " = ?", new String[] { String.valueOf(comboEntity.Z_PK) }, null, null, null, null);
			int total = cursor.getCount();
			if (total > 0)
			{
				cursor.moveToFirst();
				// Walks exactly getCount rows, advancing after each one; with three matching rows
				// the loop runs for i = 0, 1, 2. An exception partway leaves the rows already
				// added in the returned list.
				for (int i = 0; i < total; i++)
				{
					OrderComboEntity cOrderComboEntity = new OrderComboEntity(cursor.getInt(0), 
							cursor.getDouble(1), 
							comboEntity,
							dao.getRef(cursor.getInt(3))
								);
					cOrderComboEntity.comboOrderMenuItems = dao.findByOrderCombo(cOrderComboEntity);
					comboEntities.add(cOrderComboEntity);
					cursor.moveToNext();
				}
			}
			
		} catch (Exception e)
		{
			Logger.logError("Error calling OrderComboEntityDAO.getOrderCombosForCombo Method params: " + Arrays.toString(new Object[] {comboEntity}), e);
		} finally
		{
			Utilities.getInstance().closeCursor(cursor);
		}
		
		return comboEntities;
	}
	
    

	/**
	 * Every stored order combo, for the entity explorer's list (called by reflection).
	 */
	public final List<OrderComboEntity> getAll() {
		List<OrderComboEntity> all = new ArrayList<OrderComboEntity>();
		// One get per key, each of which also loads the combo, the menu item and the child items;
		// a failed get adds null to the list.
		for (int pk : distinctIntegers(database, tableName, "Z_PK"))
			all.add(get(pk));
		return all;
	}
}
