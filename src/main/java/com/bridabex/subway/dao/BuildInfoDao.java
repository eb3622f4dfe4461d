/*
 * Maps build-info records to and from the ZBuildInfoEntity table of the shared application
 * database. Writes go through save, which picks update or insert by whether Z_PK is non-zero.
 * Reads go through get or fetchFirstWithPredicate, which both hand the first row to fromCursor.
 * fromCursor also loads the linked store item collection and the default food items, so one read
 * can start several more queries.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.BuildInfoEntity;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class BuildInfoDao extends BaseDao{

    private SQLiteDatabase db;
    /**
     * Read order matters: fromCursor reads by index, so position 0 must stay Z_PK, 6 Zsic, 7
     * ZdefaultFoodItemKeys, and so on.
     */
    private static final String[] columns = {"Z_PK", "ZbaseImage", "ZdoneAddImage", "ZfoodCategory", "Zkey", "ZmeatImage", "Zsic", "ZdefaultFoodItemKeys", "ZsmallBaseImage", "ZcomboType"};
    private String tableName = "ZBuildInfoEntity";

    public  BuildInfoDao() { this.db = SubwayApplication.getDataManager().getDatabase(); }

    /**
     * With the flag false, Z_PK is written as NULL so the row gets a key from the database on
     * insert; with it true, the stored key is kept on update.
     */
    private static ContentValues toValues(BuildInfoEntity model, boolean doPreserveZPrimaryKey) {
        ContentValues values = new ContentValues();
        if(doPreserveZPrimaryKey) {
            values.put("Z_PK", model.Z_PK);
        }
        else {
            values.putNull("Z_PK");
        }
        values.put("ZbaseImage", model.baseImage);
        values.put("ZdoneAddImage", model.doneAddImage);
        values.put("ZfoodCategory", model.foodCategory);
        values.put("Zkey", model.key);
        values.put("ZmeatImage", model.meatImage);
        // Only the collection's key is stored, so model.sic must be non-null here or this throws.
        values.put("Zsic", model.sic.Z_PK);
        values.put("ZdefaultFoodItemKeys", model.defaultFoodItemKeys);
        values.put("ZsmallBaseImage", model.smallBaseImage);
        values.put("ZcomboType", model.comboType);
        return values;
    }

    /**
     * A Z_PK of 0 marks an entity that was never stored. Update failures are logged and swallowed,
     * so the caller is not told.
     */
    public void save(BuildInfoEntity model) {
        if(model.Z_PK != 0) {
            ContentValues val = toValues(model, true);
            try {
                db.update(tableName, val, "Z_PK= ?", new String[]{ String.valueOf(model.Z_PK) });
            } catch (Exception exception) {
                Logger.logError("Error calling BuildInfoEntityDAO.update Method params: " +
                        Arrays.toString(new Object[]{ model }), exception);
            }
        }
        else {
            ContentValues contentValues = toValues(model, false);
            // SQLiteDatabase.insert returns the new row id, or -1 on failure. That -1 is stored
            // too and, being non-zero, sends the next save down the update path.
            model.Z_PK = (int) db.insert(tableName, null, contentValues);
        }
    }

    private static BuildInfoEntity fromCursor(Cursor cursor) {

        // The integer in Zsic is turned back into an entity through StoreItemCollectionDao, which
        // costs one more query per row.
        BuildInfoEntity buildInfoEntity = new BuildInfoEntity(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), new StoreItemCollectionDao().findById(cursor.getInt(6)), cursor.getString(7), cursor.getString(8), cursor.getString(9));
        FoodItemDao foodItemDao = new FoodItemDao();

        // ZdefaultFoodItemKeys holds comma-separated keys. For "k1,k2" this runs two lookups, each
        // limited to this entity's sic. Keys with no matching food item are skipped silently.
        if(buildInfoEntity.defaultFoodItemKeys != null && !buildInfoEntity.defaultFoodItemKeys.equals("")){
            for(String key: buildInfoEntity.defaultFoodItemKeys.split(",")){
                FoodItemEntity item = foodItemDao.fetchFirstWithPredicate("Zkey = ? AND Zsic = ?", new String[] { key, String.valueOf(buildInfoEntity.sic.Z_PK) });
                if(item != null)
                    buildInfoEntity.defaultFoodItems.add(item);
            }
        }

        return  buildInfoEntity;
    }

    public BuildInfoEntity get(int pk) {
        Cursor cursor = null;
        BuildInfoEntity buildInfoEntity = null;
        try {
            // The second argument is the selection arguments bound to the ? placeholders in
            // format, not column names, which is why the static columns list is qualified by class
            // name.
            cursor = db.query(true, this.tableName, columns, "Z_PK = ?", new String[] {String.valueOf(pk)}, null, null, null, null);
            // With no matching row, or on any exception, the method returns null. The cursor is
            // closed in every case.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                buildInfoEntity = fromCursor(cursor);
            }
        }
        catch(Exception exception) {
            Logger.logError("Error calling BuildInfoEntityDAO.get Method params: " +
                            Arrays.toString(new Object[] { pk }), exception);
        }
        finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return buildInfoEntity;
    }

    @Override
    public SubwayEntity fetchFirstWithPredicate(String format, String[] columns){
        Cursor cursor = null;
        BuildInfoEntity buildInfoEntity = null;
        try {
            cursor = db.query(true, this.tableName, BuildInfoDao.columns, format, columns, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                buildInfoEntity = fromCursor(cursor);
            }
        }
        catch(Exception exception) {
            Logger.logError("Error calling BuildInfoEntityDAO.fetchFirstWithPredicate Method params: " +
                    Arrays.toString(new Object[] { format, columns }), exception);
        }
        finally{
            Utilities.getInstance().closeCursor(cursor);
        }

        return buildInfoEntity;
    }

    /**
     * Every stored build info, for the entity explorer's list (called by reflection).
     */
    public final List<BuildInfoEntity> getAll() {
        List<BuildInfoEntity> all = new ArrayList<BuildInfoEntity>();
        // Each key from distinctIntegers is loaded through get, one query chain per row. A row
        // that fails to load adds a null entry.
        for (int pk : distinctIntegers(db, tableName, "Z_PK"))
            all.add(get(pk));
        return all;
    }
}
