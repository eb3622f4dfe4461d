package com.bridabex.subway.dao;

import com.bridabex.subway.entities.SubwayEntity;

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
}
