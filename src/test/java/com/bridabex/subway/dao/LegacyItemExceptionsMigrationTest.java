package com.bridabex.subway.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.host.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, Start, on an older database: a database kept from an older version holds its stores' unavailable items as legacy
 * ZItemAvailableException rows; the app's start moves them into each store's disabledItemKeys
 * and empties the legacy table.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyItemExceptionsMigrationTest {
	@Test
	public void startMovesLegacyUnavailableItemsIntoStoreExceptions() throws Exception {
		SQLiteDatabase db = SubwayApplication.getDataManager().getDatabase();
		db.execSQL("INSERT INTO ZStoreEntity (Z_PK, Zkey, Zname) VALUES (7, 'S7', 'Old store')");
		db.execSQL("INSERT INTO ZStoreExceptions (Z_PK, Zstore, ZdisabledItemKeys, ZenabledItemKeys) VALUES (3, 7, '', '')");
		db.execSQL("INSERT INTO ZItemAvailableException (ZitemKey, Zdisabled, ZstoreExceptions) VALUES ('MI-0003', 1, 3)");
		db.execSQL("INSERT INTO ZItemAvailableException (ZitemKey, Zdisabled, ZstoreExceptions) VALUES ('MI-0005', 1, 3)");

		TestApp.start();

		assertEquals("MI-0003,MI-0005", new StoreEntityDao().findByKey("S7").exceptions.disabledItemKeys);
		assertTrue(new ItemAvailableExceptionDao().fetchAll().isEmpty());
	}
}
