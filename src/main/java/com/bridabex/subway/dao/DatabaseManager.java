/*
 * Keeps one SQLiteDatabase, opened lazily through DatabaseOpenHelper, and hands that same instance
 * to every caller until close() releases it.
 */
package com.bridabex.subway.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bridabex.subway.Utilities;

public final class DatabaseManager {

    private final DatabaseOpenHelper openHelper;
    private SQLiteDatabase database;

    public DatabaseManager(final Context context) {
        openHelper = new DatabaseOpenHelper(context);
    }

    public final void close() {

        if (getDatabase() != null) {
            Utilities.getInstance().leaveBreadcrumb("SubwayDBHelper", "cleanup", "%s", "Close the database");
            getDatabase().close();
            // Clearing the field makes the next getDatabase() call open the database again.
            this.database = null;
        }
    }

    public final SQLiteDatabase getDatabase() {
        // Initialize the database if needed
        if (database == null) {
            // Makes up to ten attempts and sleeps 100 ms after each SQLiteException; if all ten
            // fail, the field stays null and null is returned.
            for (int i=0; i<10; i++) {
                try {
                    database = openHelper.getWritableDatabase();
                    Utilities.getInstance().leaveBreadcrumb("SubwayDBHelper", "EstablishDB", "%s", "Database established");
                    // Setting i to 10 ends the loop after the first successful open.
                    i=10;
                } catch (final SQLiteException sqlException) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException interruptException) {
                        // The failure breadcrumb is written only when the sleep after the tenth
                        // attempt is interrupted.
                        if (i == 9) {
                            Utilities.getInstance().leaveBreadcrumb("SubwayDBHelper", "EstablishDB", "%s", "Unable to establish the database");
                        }
                    }
                }
            }
        }
        return database;
    }
}
