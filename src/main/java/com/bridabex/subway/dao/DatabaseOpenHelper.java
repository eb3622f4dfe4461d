/*
 * Builds the database named SubwayAndroid at schema version 46 by running SQL scripts stored as
 * raw resources. A fresh install runs the full subway_db script. An upgrade from version 8 sets
 * the settings flag that the database needs an update, runs the drop script and rebuilds from
 * subway_db. An upgrade from 9 through 45 runs each incremental script in order, from the next
 * version up to 46. Each script is split on semicolons and run one statement at a time, so a
 * failing statement is logged and the rest still run.
 */
package com.bridabex.subway.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridabex.subway.R;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Creates and upgrades the SQLite database structure.
 */
final class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Kept so the raw SQL resources can be opened in the create and upgrade callbacks.
     */
    private Context context;

    /**
     * Version Control:
     * - Each time this database scheme is changed the version number needs to be incremented and
     * a case added in the upgrade function for upgrading from the previous version to the new
     * version.
     */
    public DatabaseOpenHelper(Context context) {
        // SQLiteOpenHelper compares 46 with the version stored in the file and calls onCreate or
        // onUpgrade; raising it needs a matching case in onUpgrade.
        super(context, "SubwayAndroid", null, 46);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        createUpdateDatabase(database, R.raw.subway_db);
        Utilities.getInstance().leaveBreadcrumb("SubwayDBHelper", "onCreate", "%s", "Create the database");
    }

    private void createUpdateDatabase(SQLiteDatabase database, int fileId) {
        InputStream inputStream = context.getResources().openRawResource(fileId);
        // The split is purely textual, so a script must not hold a semicolon inside a string
        // literal, comment or trigger body, or that statement would be cut in two.
        Scanner sc = new Scanner(inputStream).useDelimiter(";");
        while (sc.hasNext()) {
            // Scanner drops the delimiter, so it is put back before the statement is executed.
            String sql = sc.next() + ";";
            try {
                // Pieces holding only whitespace, such as the text after a script's last
                // semicolon, become just ';' and are skipped.
                if (sql.trim().equals(";")) {
                    continue;
                }

                database.execSQL(sql);
            } catch (Exception e) {
                // Errors are logged per statement and the loop goes on, so a script that only
                // partly applied still counts as a finished create or upgrade.
                Logger.logError("Error calling SubwayDBHelper.DBOpenHelper.createUpdateDatabase Method params: " + Arrays.toString(new Object[] {
                        database, fileId}), e);
            }
        }
        sc.close();
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Utilities.getInstance().leaveBreadcrumb("SubwayDBHelper", "onOpen", "%s", "Open the database");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Utilities.getInstance().leaveBreadcrumb("SubwayDBHelper", "onUpgrade", "%s", "Upgrade the database");

        // Version 8 has no incremental path: the settings store is flagged first, then every table
        // is dropped and rebuilt from the full script.
        if (oldVersion == 8) {
            SettingsStore.getInstance().setDatabaseNeedUpdate(true);
            dropAllTables(db);
            createUpdateDatabase(db, R.raw.subway_db);
        } else {
            // The cases have no break, so execution falls through: from version 43, update_44,
            // update_45 and update_46 run in that order. A version that matches no case, such as
            // 7, runs nothing.
            switch (oldVersion) {
                case 9:
                    createUpdateDatabase(db, R.raw.subway_db_update_10);
                case 10:
                    createUpdateDatabase(db, R.raw.subway_db_update_11);
                case 11:
                    createUpdateDatabase(db, R.raw.subway_db_update_12);
                case 12:
                    createUpdateDatabase(db, R.raw.subway_db_update_13);
                case 13:
                    createUpdateDatabase(db, R.raw.subway_db_update_14);
                case 14:
                    createUpdateDatabase(db, R.raw.subway_db_update_15);
                case 15:
                    createUpdateDatabase(db, R.raw.subway_db_update_16);
                case 16:
                    createUpdateDatabase(db, R.raw.subway_db_update_17);
                case 17:
                    createUpdateDatabase(db, R.raw.subway_db_update_18);
                case 18:
                    createUpdateDatabase(db, R.raw.subway_db_update_19);
                case 19:
                    createUpdateDatabase(db, R.raw.subway_db_update_20);
                case 20:
                    createUpdateDatabase(db, R.raw.subway_db_update_21);
                case 21:
                    createUpdateDatabase(db, R.raw.subway_db_update_22);
                case 22:
                    createUpdateDatabase(db, R.raw.subway_db_update_23);
                case 23:
                    createUpdateDatabase(db, R.raw.subway_db_update_24);
                case 24:
                    createUpdateDatabase(db, R.raw.subway_db_update_25);
                case 25:
                    createUpdateDatabase(db, R.raw.subway_db_update_26);
                case 26:
                    createUpdateDatabase(db, R.raw.subway_db_update_27);
                case 27:
                    createUpdateDatabase(db, R.raw.subway_db_update_28);
                case 28:
                    createUpdateDatabase(db, R.raw.subway_db_update_29);
                case 29:
                    createUpdateDatabase(db, R.raw.subway_db_update_30);
                case 30:
                    createUpdateDatabase(db, R.raw.subway_db_update_31);
                case 31:
                    createUpdateDatabase(db, R.raw.subway_db_update_32);
                case 32:
                    createUpdateDatabase(db, R.raw.subway_db_update_33);
                case 33:
                    createUpdateDatabase(db, R.raw.subway_db_update_34);
                case 34:
                    createUpdateDatabase(db, R.raw.subway_db_update_35);
                case 35:
                    createUpdateDatabase(db, R.raw.subway_db_update_36);
                case 36:
                    createUpdateDatabase(db, R.raw.subway_db_update_37);
                case 37:
                    createUpdateDatabase(db, R.raw.subway_db_update_38);
                case 38:
                    createUpdateDatabase(db, R.raw.subway_db_update_39);
                case 39:
                    createUpdateDatabase(db, R.raw.subway_db_update_40);
                case 40:
                    createUpdateDatabase(db, R.raw.subway_db_update_41);
                case 41:
                    createUpdateDatabase(db, R.raw.subway_db_update_42);
                case 42:
                    createUpdateDatabase(db, R.raw.subway_db_update_43);
                case 43:
                    createUpdateDatabase(db, R.raw.subway_db_update_44);
                case 44:
                    createUpdateDatabase(db, R.raw.subway_db_update_45);
                case 45:
                    createUpdateDatabase(db, R.raw.subway_db_update_46);
            }
        }
    }

    /**
     * Runs the subway_db_drop script one statement at a time, logging any failure and carrying on;
     * unlike createUpdateDatabase it does not skip whitespace-only pieces.
     */
    private void dropAllTables(SQLiteDatabase db) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.subway_db_drop);
        Scanner sc = new Scanner(inputStream).useDelimiter(";");
        while (sc.hasNext()) {
            String sql = sc.next() + ";";
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                Logger.logError("Error calling SubwayDBHelper.DBOpenHelper.dropAllTables Method params: " + Arrays.toString(new Object[] {
                    db}), e);
            }
        }
        sc.close();
    }

}
