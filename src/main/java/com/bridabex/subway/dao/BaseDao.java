package com.bridabex.subway.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridabex.subway.entities.SubwayEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared base for the DAOs.
 */
public abstract class BaseDao {

	/**
	 * Only DAOs that override this support lookup by predicate. The others fail with
	 * AssertionError.
	 */
	public SubwayEntity fetchFirstWithPredicate(String selection, String[] selectionArgs) {
		throw new AssertionError(String.format("this DAO doesn't implement fetchFirstWithPredicate method! dao=%s", getClass()));
	}

	/**
	 * The distinct non-null values of an integer column in ascending order: Z_PK, or the parent key
	 * for DAOs that read their rows by parent. The getAll lookups walk them.
	 */
	protected static List<Integer> distinctIntegers(SQLiteDatabase database, String table, String column) {
		List<Integer> values = new ArrayList<Integer>();
		Cursor cursor = database.query(true, table, new String[] { column }, column + " IS NOT NULL", null, null, null, column, null);
		try {
			while (cursor.moveToNext())
				values.add(cursor.getInt(0));
		} finally {
			cursor.close();
		}
		return values;
	}
}
