/*
 * Stores and loads combo value rows in ZComboValuesEntity, where each row holds a category, a
 * column, a position, a price and a menu item key. save inserts when Z_PK is 0 and updates
 * otherwise, and delete resets the entity's Z_PK to 0 so a later save inserts it again. get
 * rebuilds only the scalar fields of a row.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.ComboValuesEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class ComboValuesDao extends BaseDao {

    private SQLiteDatabase db;
    private static final String[] columns = {"Z_PK", "Zcategory", "Zcolumn", "Zposition", "Zprice", "ZmenuItem"};
    private String tableName = "ZComboValuesEntity";

    public ComboValuesDao() { this.db = SubwayApplication.getDataManager().getDatabase(); }

    /**
     * menuItem must be non-null, since only its key is written. On insert the NULL Z_PK lets the
     * database assign the key.
     */
    private static ContentValues toValues(ComboValuesEntity combo, boolean doPreservePk) {
        ContentValues values = new ContentValues();
        if (doPreservePk)
            values.put("Z_PK", combo.Z_PK);
        else
            values.putNull("Z_PK");

        values.put("Zcategory", combo.category);
        values.put("Zcolumn", combo.column);
        values.put("Zposition", combo.position);
        values.put("Zprice", combo.price);
        values.put("ZmenuItem", combo.menuItem.Z_PK);

        return values;
    }

    public ComboValuesEntity get(int pk) {
        Cursor cursor = null;
        // Not set here, so the result stays null when no row matches or the query throws.
        ComboValuesEntity comboValuesEntity=null; 
        try {
            cursor = db.query(true, this.tableName, ComboValuesDao.columns, "Z_PK = ?", new String[] { String.valueOf(pk) }, null, null, null,null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                comboValuesEntity = new ComboValuesEntity();
                comboValuesEntity.Z_PK = cursor.getInt(0);
                comboValuesEntity.category = cursor.getString(1);
                comboValuesEntity.column = cursor.getInt(2);
                comboValuesEntity.position = cursor.getInt(3);
                comboValuesEntity.price = cursor.getDouble(4);
                // ZmenuItem is not read, so a loaded entity needs menuItem set again before it can
                // go through toValues.
                comboValuesEntity.menuItem = null;
            }
        }
        catch (Exception exception) {
            Logger.logError("Error calling ComboValuesEntityDAO.get Method params: " + Arrays.toString(new Object[] { pk}), exception);
        }
        finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return  comboValuesEntity;
    }

    public void delete(ComboValuesEntity cv) {
        this.db.delete(this.tableName, "Z_PK = ?", new String[]{String.valueOf(cv.Z_PK)});
        // After deleting, the key is zeroed so the entity counts as unsaved.
        cv.Z_PK = 0;
    }

    public void save(ComboValuesEntity comboValuesEntity) {
        if(comboValuesEntity.Z_PK != 0) {
            ContentValues cv = toValues(comboValuesEntity, true);
            // Unlike the other DAOs' saves, update and insert errors here are not caught, so any
            // exception reaches the caller.
            this.db.update(this.tableName, cv, "Z_PK= ?", new String[]{String.valueOf(comboValuesEntity.Z_PK)});
        }
        else {
            ContentValues values = toValues(comboValuesEntity, false);
            // insert returns -1 on failure; that value is non-zero, so the next save would take
            // the update path.
            comboValuesEntity.Z_PK = (int)this.db.insert(this.tableName, null, values);
        }
    }

    /**
     * Every stored combo values row, for the entity explorer's list (called by reflection).
     */
    public final List<ComboValuesEntity> getAll() {
        List<ComboValuesEntity> all = new ArrayList<ComboValuesEntity>();
        // Builds the list one get per distinct key; rows missing at that moment add null.
        for (int pk : distinctIntegers(db, tableName, "Z_PK"))
            all.add(get(pk));
        return all;
    }
}
