/*
 * Saves specials in ZSpecialEntity and reads them back, matching rows by their string key when
 * saving. buildValues maps an entity to columns for both update and the insert branch of save.
 * readRow maps a cursor row back to an entity, while its caller resolves the store item collection
 * from column 9 through StoreItemCollectionDao. save looks the key up first, so saving a known key
 * replaces the stored row instead of adding another. getSpecialsForStore filters in SQL by
 * collection, expiry and flags, orders the rows by position, then passes the list through
 * ItemExceptionHelper.filterEnabled for the store.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.SpecialEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.service.ItemExceptionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SpecialEntityDao extends BaseDao {

    private SQLiteDatabase database;

    private String tableName = "ZSpecialEntity";

    /**
     * The order fixes the cursor indexes used by readRow and its callers: 2 is ZexpirationDate and
     * 9 is Zsic.
     */
    private static final String[] columns = {"Z_PK", "Zdetails", "ZexpirationDate", "Zkey",
            "ZlargeImageName", "Zposition", "ZshortDesc", "ZsmallImageName", "Ztitle", "Zsic",
            "Zflags", "ZxlImageName", "Zdisabled", "ZstartDate", "ZendDate",
            "Zversion", "ZdevOnly", "ZpromoCode", "ZredeemStatus"};

    public SpecialEntityDao() {
        database = SubwayApplication.getDataManager().getDatabase();
    }

    public final void update(SpecialEntity entity) {
        ContentValues values = buildValues(entity, true);

        try {
            String id = String.valueOf(entity.Z_PK);
            database.update(tableName, values, "Z_PK = ?", new String[]{id});
        } catch (Exception e) {
            Logger.logError(String.format("Error calling %s Method params: %s", "SpecialEntityDAO.update", Arrays.toString(new Object[]{entity})), e);
        }
    }

    /**
     * Pass true for updates, so the entity's own Z_PK is kept. Pass false for inserts, so a null
     * Z_PK lets SQLite pick a new row id.
     */
    private static ContentValues buildValues(SpecialEntity entity, boolean includePrimaryKey) {
        ContentValues values = new ContentValues();
        if (includePrimaryKey) {
            values.put("Z_PK", entity.Z_PK);
        } else {
            values.putNull("Z_PK");
        }

        values.put("Zdetails", entity.details);

        // Without an expiration date the column is omitted. A new row then gets the column
        // default, and an update leaves the stored value untouched. Otherwise the date is stored
        // as ISO 8601 text, the form readRow parses back.
        if (entity.expirationDate != null && !entity.expirationDate.equals("")) {
            String expirationDate = DateUtils.formatIso8601(entity.expirationDate);
            values.put("ZexpirationDate", expirationDate);
        }

        values.put("Zkey", entity.key);
        values.put("ZlargeImageName", entity.largeImageName);
        values.put("Zposition", entity.position);
        values.put("ZshortDesc", entity.shortDesc);
        values.put("ZsmallImageName", entity.smallImageName);
        values.put("Ztitle", entity.title);
        values.put("Zflags", entity.flags);
        values.put("ZxlImageName", entity.xlImageName);
        // A special with no collection gets SQL NULL here.
        values.put("Zsic", entity.sic != null ? entity.sic.Z_PK : null);
        // Booleans are stored as 1 or 0; readRow treats any value above 0 as true.
        values.put("Zdisabled", entity.disabled ? 1 : 0);
        values.put("ZstartDate", entity.startDate);
        values.put("ZendDate", entity.endDate);
        values.put("Zversion", entity.version);
        values.put("ZdevOnly", entity.devOnly ? 1 : 0);
        values.put("ZpromoCode", entity.promoCode);
        values.put("ZredeemStatus", entity.redeemStatus);

        return values;
    }

    /**
     * Inserts the special, or updates the stored one with the same key.
     *
     * @param entity
     */
    public final void save(SpecialEntity entity) {
        // If the key is already stored, its Z_PK is copied onto the entity so the update hits that
        // row. Saving key "A" twice therefore leaves one row.
        SpecialEntity specialEntity = getByKey(entity.key);
        if (specialEntity != null) {
            entity.Z_PK = specialEntity.Z_PK;
            update(entity);
        } else {
            ContentValues values = buildValues(entity, false);

            // insert returns the new row id, or -1 on failure, and that value becomes the entity's
            // Z_PK.
            entity.Z_PK = (int) database.insert(tableName, null, values);
        }
    }

    /**
     * The collection comes from the caller because it needs a separate DAO lookup; column 9 is not
     * read here.
     */
    private static SpecialEntity readRow(Cursor cursor, StoreItemCollectionEntity sic) {
        Date date = null;
        // A null or empty stored date leaves expirationDate null.
        String dateString = cursor.getString(2);
           if (dateString != null && !dateString.equals(""))
            date = DateUtils.parseIso8601DateTime(dateString);

        SpecialEntity entity = new SpecialEntity(
                cursor.getInt(0),       // Z_PK
                cursor.getString(1),    // details
                date,                   // expirationDate
                cursor.getString(3),    // key
                cursor.getString(4),    // largeImageName
                cursor.getInt(5),       // position
                cursor.getString(6),    // shortDesc
                cursor.getString(7),    // smallImageName
                cursor.getString(8),    // title
                sic,                    // sic
                cursor.getString(10),   // flags
                cursor.getString(11),   // xlImageName
                (cursor.getInt(12) > 0), // disabled
                cursor.getString(13),   // startDate
                cursor.getString(14),   // endDate
                cursor.getString(15),   // version
                (cursor.getInt(16) > 0), // devOnly
                cursor.getString(17),   // promoCode
                cursor.getString(18)    //redeemStatus
        );
        return entity;
    }

    private SpecialEntity getByKey(String key) {
        SpecialEntity entity = null;
        Cursor cursor = null;
        StoreItemCollectionDao sicDao = new StoreItemCollectionDao();

        try {
            cursor = database.query(true, tableName, columns,
                    "Zkey = ?", new String[]{key}, null, null, null, null);
            // Only the first matching row is read. The result is null when no row matches or when
            // the query fails, and a failure is logged.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                StoreItemCollectionEntity sic = sicDao.findById(cursor.getInt(9));
                entity = readRow(cursor, sic);
            }
        } catch (Exception e) {
            Logger.logError(String.format("Error calling %s Method params: %s", "SpecialEntityDAO.get", Arrays.toString(new Object[]{key})), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        return entity;
    }

    public final ArrayList<SpecialEntity> getSpecialsForStore(StoreEntity store) {
        ArrayList<SpecialEntity> list = new ArrayList<SpecialEntity>();
        Cursor cursor = null;
        StoreItemCollectionDao sicDao = new StoreItemCollectionDao();

        try {
            String id = String.valueOf(store.storeItemCollectionEntity.Z_PK);
            cursor = database.query(true, tableName, columns,
                    "(Zsic = ?) AND ((ZexpirationDate is null) OR (ZexpirationDate >= datetime('now'))) AND ( Zflags NOT LIKE '$firstOrderSpecial')",
                    new String[]{id}, null, null, "Zposition", null);

            int len = cursor.getCount();
            cursor.moveToFirst();
            if (len > 0) {
                // The collection is looked up once from the first row; every row shares it because
                // the query matches one Zsic value.
                StoreItemCollectionEntity sic = sicDao.findById(cursor.getInt(9));

                for (int i = 0; i < len; i++) {
                    SpecialEntity entity = readRow(cursor, sic);
                    list.add(entity);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.logError(String.format("Error calling %s Method params: %s", "SpecialEntityDAO.getSpecialsForStore", Arrays.toString(new Object[]{store})), e);
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }

        // The store filter runs after the cursor is closed. After a logged query error, the empty
        // or partial list is still filtered and returned.
        return (ArrayList<SpecialEntity>) ItemExceptionHelper.filterEnabled(list, store);
    }

    /**
     * Every stored special, for the entity explorer's list (called by reflection).
     */
    public final List<SpecialEntity> getAll() {
        List<SpecialEntity> all = new ArrayList<SpecialEntity>();
        StoreItemCollectionDao sicDao = new StoreItemCollectionDao();
        Cursor cursor = null;
        try {
            // Rows come back ordered by Z_PK, and each row does its own collection lookup. With no
            // catch here, a query failure reaches the caller once the cursor is closed.
            cursor = database.query(tableName, columns, null, null, null, null, "Z_PK");
            while (cursor.moveToNext())
                all.add(readRow(cursor, sicDao.findById(cursor.getInt(9))));
        } finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return all;
    }
}
