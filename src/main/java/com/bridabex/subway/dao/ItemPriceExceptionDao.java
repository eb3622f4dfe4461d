/*
 * Stores and loads per-item price overrides in the ZItemPriceException table, each belonging to
 * one StoreExceptionsEntity through the ZstoreExceptions column. insert writes a new row and
 * copies the database's row id back into the entity. loadForStore reads every row for one store
 * and attaches them to that store's list. getAll runs loadForStore once per distinct store key,
 * using a placeholder parent that holds only the key.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.ItemPriceExceptionEntity;
import com.bridabex.subway.entities.StoreExceptionsEntity;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class ItemPriceExceptionDao extends BaseDao {
    private final static String[] COLUMNS = {
            "Z_PK",
            "ZitemKey",
            "ZcomboPrice",
            "Zprice",
            "Zprice6",
            "Zprice12",
            "ZpriceSalad",
            "ZstoreExceptions",
            "Zprice3",
            "Zportion",
            "Zprice4",
            "ZkidsComboPrice",
            "ZdeluxePrice"
    };

    private String tableName = "ZItemPriceException";
    private SQLiteDatabase database;

    public ItemPriceExceptionDao() {
        this.database = SubwayApplication.getDataManager().getDatabase();
    }

    public final void insert(ItemPriceExceptionEntity itemPriceException) {
        ContentValues values = new ContentValues();
        // NULL key, so the stored key comes from the database and the row id that insert returns
        // is copied back. storeExceptions must be non-null and already stored, since its key is
        // written as the link.
        values.putNull("Z_PK");
        values.put("ZitemKey", itemPriceException.itemKey);
        values.put("ZcomboPrice", itemPriceException.comboPrice);
        values.put("Zprice", itemPriceException.price);
        values.put("Zprice6", itemPriceException.price6);
        values.put("Zprice12", itemPriceException.price12);
        values.put("ZpriceSalad", itemPriceException.priceSalad);
        values.put("ZstoreExceptions", itemPriceException.storeExceptions.Z_PK);
        values.put("Zprice3", itemPriceException.price3);
        values.put("Zportion", itemPriceException.portion);
        values.put("Zprice4", itemPriceException.price4);
        values.put("ZkidsComboPrice", itemPriceException.kidsComboPrice);
        values.put("ZdeluxePrice", itemPriceException.deluxePrice);
        itemPriceException.Z_PK = (int) database.insert(tableName, null, values);
    }

    /**
     * Appends to store.itemPriceExceptions without clearing it, so calling this twice for the same
     * store adds every row a second time.
     */
    public final void loadForStore(StoreExceptionsEntity store) {
        Cursor c = null;
        try {
            String storeKey = String.valueOf(store.Z_PK);
            c = database.query(true, tableName, COLUMNS, "ZstoreExceptions = ?", new String[]{storeKey}, null, null, null, null);
            int count = c.getCount();

            if (count > 0) {
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    ItemPriceExceptionEntity entity = new ItemPriceExceptionEntity();
                    entity.Z_PK = c.getInt(0);
                    entity.itemKey = c.getString(1);
                    // A NULL price becomes NaN rather than 0, so a missing override stays distinct
                    // from a real price of zero; test it with Double.isNaN, since NaN never equals
                    // itself.
                    entity.comboPrice = c.isNull(2) ? Double.NaN : c.getDouble(2);
                    entity.price = c.isNull(3) ? Double.NaN : c.getDouble(3);
                    entity.price6 = c.isNull(4) ? Double.NaN : c.getDouble(4);
                    entity.price12 = c.isNull(5) ? Double.NaN : c.getDouble(5);
                    entity.priceSalad = c.isNull(6) ? Double.NaN : c.getDouble(6);
                    // Column 7 holds the store key, and that store is the one passed in, so the
                    // passed object is linked instead of building another.
                    entity.storeExceptions = store;
                    entity.price3 = c.isNull(8) ? Double.NaN : c.getDouble(8);
                    // portion is text and stays null when the column is NULL.
                    entity.portion = c.getString(9);
                    entity.price4 = c.isNull(10) ? Double.NaN : c.getDouble(10);
                    entity.kidsComboPrice = c.isNull(11) ? Double.NaN : c.getDouble(11);
                    entity.deluxePrice = c.isNull(12) ? Double.NaN : c.getDouble(12);
                    store.itemPriceExceptions.add(entity);

                    c.moveToNext();
                }
            }
        } catch (Exception exc) {
            // Errors are logged, not thrown; rows added before the failure remain in the store's
            // list.
            Logger.logError("Error calling " + "ItemPriceExceptionEntityDAO.loadItemPriceException" + " Method params: " + Arrays.toString(new Object[]{store}), exc);
        } finally {
            Utilities.getInstance().closeCursor(c);
        }
    }

    /**
     * Every stored item price exception, for the entity explorer's list (called by reflection).
     */
    public final List<ItemPriceExceptionEntity> getAll() {
        List<ItemPriceExceptionEntity> all = new ArrayList<ItemPriceExceptionEntity>();
        // Each distinct store key gets its own placeholder parent and its own query, and that
        // parent's rows are appended in turn, e.g. store keys 3 and 5 mean two queries whose lists
        // are concatenated.
        for (int parentPk : distinctIntegers(database, tableName, "ZstoreExceptions")) {
            StoreExceptionsEntity parent = new StoreExceptionsEntity();
            parent.Z_PK = parentPk;
            loadForStore(parent);
            all.addAll(parent.itemPriceExceptions);
        }
        return all;
    }
}
