/*
 * Persists configuration records in ZConfigurationEntity, converting its two timestamp fields to
 * ISO 8601 strings on write and parsing them back on read. Records are read only through
 * fetchFirstWithPredicate, which delegates to fetchFirst and maps the first matching row. save
 * routes stored entities to update and new ones to an insert that records the assigned key.
 */
package com.bridabex.subway.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.ConfigurationEntity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.Arrays;

public class ConfigurationDao extends BaseDao {

    /**
     * fetchFirst reads by index in this order; positions 7 and 9 are the ISO 8601 timestamp
     * columns.
     */
    private static String[] columns = { "Z_PK", "Zkey", "Zversion", "Zstatus", "ZlatestClientVersion", "ZminimumClientVersion", "ZsicKey", "ZsicModificationTime", "ZsicMode", "ZupdatedOn" };
    private static String tableName = "ZConfigurationEntity";
    private SQLiteDatabase db;

    public ConfigurationDao() {
        this.db = SubwayApplication.getDataManager().getDatabase();
    }

    @Override
    public SubwayEntity fetchFirstWithPredicate(String format, String[] columns) {
        return fetchFirst(format, columns);
    }

    private static ContentValues toValues(ConfigurationEntity model, boolean doPreserveZPrimaryKey) {
        ContentValues values = new ContentValues();
        if(doPreserveZPrimaryKey) {
            values.put("Z_PK", model.Z_PK);
        }
        else {
            values.putNull("Z_PK");
        }
        values.put("Zkey", model.key);
        values.put("Zversion", model.version);
        values.put("Zstatus", model.status);
        values.put("ZlatestClientVersion", model.latestClientVersion);
        values.put("ZminimumClientVersion", model.minimumClientVersion);
        values.put("ZsicKey", model.sicKey);
        // Dates are stored as ISO 8601 text and turned back into dates by
        // DateUtils.parseIso8601DateTime in fetchFirst, so both sides must keep the same format.
        values.put("ZsicModificationTime", DateUtils.formatIso8601(model.sicModificationTime));
        values.put("ZsicMode", model.sicMode);
        values.put("ZupdatedOn", DateUtils.formatIso8601(model.updatedOn));
        return values;
    }

    public void update(ConfigurationEntity modelToUpdate) {
        // An unstored entity fails with AssertionError. Any database error is not caught and
        // reaches the caller.
        if (modelToUpdate.Z_PK == 0) throw new AssertionError("Cannot update a non-stored object!");
        ContentValues values = toValues(modelToUpdate, true);
        this.db.update(this.tableName, values, "Z_PK = ?", new String[] { String.valueOf(modelToUpdate.Z_PK) });
    }

    /**
     * The array holds the bound arguments for format. A missing row, a parse failure or any other
     * exception gives null after logging, and the cursor is always closed.
     */
    private ConfigurationEntity fetchFirst(String format, String[] columns) {
        Cursor cursor = null;
        ConfigurationEntity configurationEntity=null;
        try {
            cursor = this.db.query(true, this.tableName, ConfigurationDao.columns, format, columns, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                configurationEntity = new ConfigurationEntity(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        DateUtils.parseIso8601DateTime(cursor.getString(7)), cursor.getString(8), DateUtils.parseIso8601DateTime(cursor.getString(9)));
            }
        }

        catch (Exception exception) {
            Logger.logError("Error calling ConfigurationEntityDAO.fetchFirstWithPredicate Method params: " +
                    Arrays.toString(new Object[] { format, columns }), exception);
        }
        finally {
            Utilities.getInstance().closeCursor(cursor);
        }
        return configurationEntity;
    }

    public void save(ConfigurationEntity configurationEntity) {
        // A non-zero Z_PK means the row exists, so the whole entity is rewritten through update.
        if(configurationEntity.Z_PK != 0) {
            update(configurationEntity);
        }
        else if (configurationEntity.Z_PK != 0) throw new AssertionError
                ("Cannot insert an already stored object!");
        else{
            ContentValues values = toValues(configurationEntity, false);
            // The NULL Z_PK lets the database pick the key. The id returned by insert, or -1 on
            // failure, becomes the entity's Z_PK.
            configurationEntity.Z_PK = (int) this.db.insert(tableName, null, values);
        }
    }
}
