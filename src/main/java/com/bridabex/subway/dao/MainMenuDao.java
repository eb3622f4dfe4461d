/*
 * Persists main menu entries in ZMainMenuEntity and rebuilds them together with their linked menu
 * and store item collection. save chooses update or insert from the entity's key, where 0 means
 * not yet stored. Both readers take columns by their position in COLUMNS and resolve the Zmenu and
 * Zsic keys through MenuEntityDao and StoreItemCollectionDao, so each loaded entry costs extra
 * queries on those DAOs. Read and update failures are logged and swallowed, leaving null, a
 * partial list or an unchanged row instead of an exception.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.MainMenuEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainMenuDao extends BaseDao {
    /**
     * The constructor arguments in both readers follow this order by index, so adding or moving a
     * column means updating both readers.
     */
    private final static String[] COLUMNS = {
            "Z_PK", "Zdesc", "ZimageName", "Zkey", "Zposition", "ZscrollToCategory", "Ztitle", "Zmenu", "Zsic", "Zdisabled", "ZstartDate", "ZendDate", "Zversion", "ZdevOnly", "Zflags"
    };

    private String tableName = "ZMainMenuEntity";
    private SQLiteDatabase database;

    public MainMenuDao() {
        this.database = SubwayApplication.getDataManager().getDatabase();
    }

    public final void save(MainMenuEntity entity) {
        // A non-zero key means a stored row, which is updated in place by key; 0 takes the insert
        // branch.
        if (entity.Z_PK != 0) {
            ContentValues values = new ContentValues();
            values.put("Z_PK", entity.Z_PK);
            values.put("Zdesc", entity.desc);
            values.put("ZimageName", entity.imageName);
            values.put("Zkey", entity.key);
            values.put("Zposition", entity.position);
            values.put("ZscrollToCategory", entity.scrollToCategory);
            values.put("Ztitle", entity.title);
            // A missing menu is written as NULL, while sic must be non-null because its key is
            // read without a check.
            values.put("Zmenu", entity.menu != null ? entity.menu.Z_PK : null);
            values.put("Zsic", entity.sic.Z_PK);
            values.put("Zdisabled", entity.disabled ? 1 : 0);
            values.put("ZstartDate", entity.startDate);
            values.put("ZendDate", entity.endDate);
            values.put("Zversion", entity.version);
            values.put("ZdevOnly", entity.devOnly ? 1 : 0);
            values.put("Zflags", entity.flags);
            // A failed update is only logged, so the caller gets no signal; an update that matches
            // no row changes nothing and raises nothing.
            try {
                String entityKey = String.valueOf(entity.Z_PK);
                database.update(tableName, values, "Z_PK = ?", new String[]{entityKey});
            } catch (Exception exc) {
                Logger.logError("Error calling " + "MainMenuEntityDAO.update" + " Method params: " + Arrays.toString(new Object[]{entity}), exc);
            }
        } else {
            ContentValues values = new ContentValues();
            // NULL key: the row id returned by insert becomes the entity's key, and -1 would be
            // stored if the insert fails.
            values.putNull("Z_PK");
            values.put("Zdesc", entity.desc);
            values.put("ZimageName", entity.imageName);
            values.put("Zkey", entity.key);
            values.put("Zposition", entity.position);
            values.put("ZscrollToCategory", entity.scrollToCategory);
            values.put("Ztitle", entity.title);
            values.put("Zmenu", entity.menu != null ? entity.menu.Z_PK : null);
            values.put("Zsic", entity.sic.Z_PK);
            values.put("Zdisabled", entity.disabled ? 1 : 0);
            values.put("ZstartDate", entity.startDate);
            values.put("ZendDate", entity.endDate);
            values.put("Zversion", entity.version);
            values.put("ZdevOnly", entity.devOnly ? 1 : 0);
            values.put("Zflags", entity.flags);

            // Insert into database
            entity.Z_PK = (int) database.insert(tableName, null, values);
        }
    }

    @Override
    public final SubwayEntity fetchFirstWithPredicate(String predicate, String[] params) {
        Cursor c = null;
        // The helper DAOs are created on each call, and each one takes its database at
        // construction.
        StoreItemCollectionDao storeItemCollectionDao = new StoreItemCollectionDao();
        MenuEntityDao menuDao = new MenuEntityDao();
        MainMenuEntity mainMenuEntity = null;
        try {
            c = database.query(true, tableName, COLUMNS, predicate, params, null, null, null, null);
            int count = c.getCount();
            if (count > 0) {
                c.moveToFirst();
                // Columns 7 and 8 hold keys that are turned into objects by extra lookups before
                // the constructor runs; integer columns 9 and 13 become true when positive.
                mainMenuEntity = new MainMenuEntity(
                        c.getInt(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getInt(4),
                        c.getString(5),
                        c.getString(6),
                        menuDao.fetchById(c.getInt(7)),
                        storeItemCollectionDao.findById(c.getInt(8)),
                        c.getInt(9) > 0,
                        c.getString(10),
                        c.getString(11),
                        c.getString(12),
                        c.getInt(13) > 0,
                        c.getString(14)
                );
            }
        } catch (Exception exc) {
            Logger.logError("Error calling " + "MainMenuEntityDAO.fetchFirstWithPredicate" + " Method params: " + Arrays.toString(new Object[]{predicate, params}), exc);
        } finally {
            Utilities.getInstance().closeCursor(c);
        }
        return mainMenuEntity;
    }

    /**
     * Returns the entries whose Zsic equals storeId, sorted ascending by Zposition, e.g. stored
     * positions 3, 1, 2 come back as 1, 2, 3.
     */
    public final ArrayList<MainMenuEntity> fetchMenuCategoriesForStore(int storeId) {
        Cursor c = null;
        ArrayList<MainMenuEntity> list = new ArrayList<>();
        StoreItemCollectionDao storeItemCollectionDao = new StoreItemCollectionDao();
        MenuEntityDao menuDao = new MenuEntityDao();

        try {
            String sic = String.valueOf(storeId);
            c = database.query(true, tableName,
                    COLUMNS, "(Zsic = ?)",
                    new String[]{sic}, null, null, "Zposition", null);
            int count = c.getCount();
            // On an empty result this move fails without effect, and the count check then skips
            // the loop.
            c.moveToFirst();
            if (count > 0) {
                // Every row matched Zsic = storeId, so the collection is looked up once from the
                // first row and shared by all entries, while the menu is still looked up for each
                // row.
                StoreItemCollectionEntity storeItemCollection = storeItemCollectionDao.findById(c.getInt(8));

                for (int i = 0; i < count; i++) {
                    list.add(new MainMenuEntity(
                            c.getInt(0),
                            c.getString(1),
                            c.getString(2),
                            c.getString(3),
                            c.getInt(4),
                            c.getString(5),
                            c.getString(6),
                            menuDao.fetchById(c.getInt(7)),
                            storeItemCollection,
                            c.getInt(9) > 0,
                            c.getString(10),
                            c.getString(11),
                            c.getString(12),
                            c.getInt(13) > 0,
                            c.getString(14)
                    ));

                    c.moveToNext();
                }
            }
        } catch (Exception exc) {
            Logger.logError("Error calling " + "MainMenuEntityDAO.getMenuCategoriesForStore" + " Method params: " + Arrays.toString(new Object[]{storeId}), exc);
        } finally {
            Utilities.getInstance().closeCursor(c);
        }
        return list;
    }

    /**
     * Every stored main menu, for the entity explorer's list (called by reflection).
     */
    public final List<MainMenuEntity> getAll() {
        List<MainMenuEntity> all = new ArrayList<MainMenuEntity>();
        // Runs one query per key plus the linked lookups, so the cost grows with the table; a key
        // whose fetch fails adds null to the list.
        for (int pk : distinctIntegers(database, tableName, "Z_PK"))
            all.add((MainMenuEntity) fetchFirstWithPredicate("Z_PK = ?", new String[] { String.valueOf(pk) }));
        return all;
    }
}
