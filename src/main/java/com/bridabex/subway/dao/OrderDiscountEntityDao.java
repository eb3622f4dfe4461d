/*
 * Reads, inserts and deletes rows of ZOrderDiscountEntity, each of which points to an order
 * through the Zorder key. Discounts are loaded and removed by order, and insert stores the
 * generated key back into the entity.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderDiscountEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderDiscountEntityDao extends BaseDao{

        private String tableName = "ZOrderDiscountEntity";
        private SQLiteDatabase database;
	
        public OrderDiscountEntityDao() {
                database = SubwayApplication.getDataManager().getDatabase();

    }
	
    //columns for SQL table
    private static final String[] columns = {
            "Z_PK", "Zamount", "Zname", "Zposition", "Zorder"
    };
    
    public List<OrderDiscountEntity> getDiscountsForOrder (OrderEntity orderEntity)
    {
    	List<OrderDiscountEntity> orderDiscountEntities = new ArrayList<OrderDiscountEntity>();
    	Cursor cursor = null;
    	try {
          // No ORDER BY is given, so the returned list is not sorted by position.
          cursor = database.query(true, tableName, columns, "Zorder" + " = ?", new String[] { String.valueOf(orderEntity.Z_PK) }, null, null, null, null);
          int total = cursor.getCount();
          if (total > 0)
          {
           cursor.moveToFirst();
           for (int i = 0; i < total; i++)
           {
           OrderDiscountEntity orderDiscount = new OrderDiscountEntity();
           orderDiscount.Z_PK = cursor.getInt(0);
           orderDiscount.amount = cursor.getDouble(1);
           orderDiscount.name = cursor.getString(2);
           orderDiscount.position = cursor.getInt(3);
           // The back-reference is left null rather than set to orderEntity, so callers that need
           // it must assign it themselves.
           orderDiscount.order=null;
           
           orderDiscountEntities.add(orderDiscount);   
           cursor.moveToNext();
           }
          }
         } catch (Exception e) {
          Logger.logError("Error calling OrderDiscountEntityDAO.get Method params: " + Arrays.toString(new Object[] {orderEntity}), e);
         } finally {
        	 Utilities.getInstance().closeCursor(cursor);
         }
    	// If the query fails, the error is logged and the discounts read so far, possibly none,
    	// are returned.
    	return orderDiscountEntities;
    }
    
    public void insert(OrderDiscountEntity orderDiscount)
    {
    	ContentValues values = new ContentValues();
		values.putNull("Z_PK");
		values.put("Zamount", orderDiscount.amount);
		values.put("Zname", orderDiscount.name);
		values.put("Zposition", orderDiscount.position);
		// order must be set before calling, since its Z_PK is read without a null check.
		values.put("Zorder", orderDiscount.order.Z_PK);
	    // A failed insert returns -1, which is then stored as the key.
	    orderDiscount.Z_PK = (int) database.insert(tableName, null, values); 
    }
    
    public void deleteByOrder (OrderEntity orderEntity)
    {
    	// Removes every discount whose Zorder equals the order's key; zero matching rows is not an
    	// error.
    	database.delete(tableName, "Zorder= ?", new String[] { String.valueOf(orderEntity.Z_PK) });
    }
    
}
