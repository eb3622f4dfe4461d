/*
 * Stores build-command rows in ZBuildCommandEntity and reads them back. Each row is tied to a menu
 * item row through that item's Z_PK and may also point to a food item. insert and update copy
 * entity fields into ContentValues column by column. getFromMenuItem rebuilds entities from a
 * cursor and looks up each food item through FoodItemDao. getAll asks BaseDao's distinctIntegers
 * for each distinct menu-item key and loads each group in turn.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.BuildCommandEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuildCommandDao extends BaseDao {
    /**
     * Fetched once from the application's data manager in the constructor; every method of this
     * instance uses it.
     */
    private SQLiteDatabase database;
    private String tableName = "ZBuildCommandEntity";

    /**
     * The order fixes the cursor indexes read in getFromMenuItem: 7 is ZfoodItem and 8 is
     * ZmenuItem, which is selected but not read.
     */
    private static final String[] columns = {"Z_PK", "ZattributeName", "ZattributeValue", "Zcommand",
            "Zposition", "Zproperty", "Zvalue", "ZfoodItem", "ZmenuItem"};

    public BuildCommandDao(){
        database = SubwayApplication.getDataManager().getDatabase();
    }

    public final void insert(BuildCommandEntity entity) {
        // A menu item whose Z_PK is still 0 has not been inserted, so its key would point at no
        // row; the insert is refused with an AssertionError.
        if (entity.menuItem.Z_PK == 0)
        {
            throw new AssertionError(String.format("menuItem does not exist in the database. menuItempk: %s" , entity.menuItem.Z_PK));
        }
        ContentValues cv = new ContentValues();
        // A null Z_PK lets SQLite assign the next row id, which insert returns and which is stored
        // back on the entity.
        cv.putNull("Z_PK");
        cv.put("ZattributeName", entity.attributeName);
        cv.put("ZattributeValue", entity.attributeValue);
        cv.put("Zcommand", entity.command);
        cv.put("Zposition", entity.position);
        cv.put("Zproperty", entity.property);
        cv.put("Zvalue", entity.value);

        // With no food item the column gets SQL NULL, not 0.
        cv.put("ZfoodItem", entity.foodItem != null ? entity.foodItem.Z_PK : null);

        cv.put("ZmenuItem", entity.menuItem.Z_PK);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; the long is narrowed to
        // int.
        entity.Z_PK = (int) database.insert(tableName, null, cv);
    }

    public final void update(BuildCommandEntity entity) {
        if (entity.menuItem.Z_PK == 0)
        {
            throw new AssertionError("menuItem does not exist in the database.");
        }

        ContentValues values = new ContentValues();
        // The key is written back unchanged; the where clause below chooses the row.
        values.put("Z_PK", entity.Z_PK);
        values.put("ZattributeName", entity.attributeName);
        values.put("ZattributeValue", entity.attributeValue);
        values.put("Zcommand", entity.command);
        values.put("Zposition", entity.position);
        values.put("Zproperty", entity.property);
        values.put("Zvalue", entity.value);

        values.put("ZfoodItem", entity.foodItem != null ? entity.foodItem.Z_PK : null);

        values.put("ZmenuItem", entity.menuItem != null ? entity.menuItem.Z_PK : null);


        try {
            String id = String.valueOf(entity.Z_PK);
            // Failures are logged and not rethrown, so the caller gets no sign that the row was
            // left as it was.
            database.update(tableName, values, "Z_PK = ?", new String[]{id});
        } catch (Exception e) {
            Logger.logError(String.format("Error calling %s Method params: %s", "BuildCommandEntityDAO.update", Arrays.toString(new Object[]{entity})), e);
        }
    }

    public final void deleteByMenuItem(int menuItemPk) {
        String id = String.valueOf(menuItemPk);
        // Removes every command of the menu item in one statement; matching no rows is not an
        // error.
        database.delete(tableName, "ZmenuItem= ?", new String[]{id});
    }

    public final List<BuildCommandEntity> getFromMenuItem(int menuItemPk) {
        List<BuildCommandEntity> entities = new ArrayList<BuildCommandEntity>();
        Cursor cursor = null;
        FoodItemDao foodItemDAO = new FoodItemDao();
        MenuItemDao menuItemDao = new MenuItemDao();

        try {
            String id = String.valueOf(menuItemPk);
            cursor = database.query(true, tableName, columns,
                    "ZmenuItem = ?", new String[]{id}, null, null, null, null);

            // With no match the list stays empty. If an exception occurs partway, it is logged and
            // the entities read so far are still returned.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // The food item is resolved by the key in column 7. menuItem stays null, so a
                    // caller that needs it must set it.
                    BuildCommandEntity entity = new BuildCommandEntity(cursor.getInt(0),
                            cursor.getString(1), // attributeName
                            cursor.getString(2), // attributeValue
                            cursor.getString(3), // command
                            cursor.getInt(4), // position
                            cursor.getString(5), // property
                            cursor.getString(6), // value
                            foodItemDAO.getByPrimaryKey(cursor.getInt(7)), // foodItem
                        null // menuItem is left unset here
                    );
                    entities.add(entity);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.logError(String.format("Error calling %s Method params: %s", "BuildCommandEntityDAO.getFromMenuItem", Arrays.toString(new Object[]{menuItemPk})), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return entities;
    }

    /**
     * Every stored build command, for the entity explorer's list (called by reflection).
     */
    public final List<BuildCommandEntity> getAll() {
        List<BuildCommandEntity> all = new ArrayList<BuildCommandEntity>();
        // Each distinct ZmenuItem value costs one getFromMenuItem query, so the rows come grouped
        // by menu item. Three menu items mean one distinct query plus three reads.
        for (int parentPk : distinctIntegers(database, tableName, "ZmenuItem")) {
            all.addAll(getFromMenuItem(parentPk));
        }
        return all;
    }
}
