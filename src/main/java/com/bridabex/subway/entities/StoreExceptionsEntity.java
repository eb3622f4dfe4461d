/*
 * Holds one store's item overrides: lists of availability and price exceptions, plus disabled and
 * enabled item keys kept as strings, saved through StoreExceptionsDao. Both constructors start the
 * two lists empty and never leave either key string null.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.StoreExceptionsDao;

import java.util.ArrayList;
import java.util.List;

public class StoreExceptionsEntity extends SubwayEntity implements java.io.Serializable
{
	public StoreExceptionsEntity() 
	{
		this.Z_PK = 0;
		itemAvailableExceptions = new ArrayList<ItemAvailableExceptionEntity>();
		itemPriceExceptions = new ArrayList<ItemPriceExceptionEntity>();
		this.disabledItemKeys = "";
		this.enabledItemKeys = "";
	}
	
	/**
	 * The store back reference is set here, but store.exceptions is not pointed at this object.
	 */
	public StoreExceptionsEntity(int primaryKey,
			StoreEntity store,
			String disabledItemKeys,
			String enabledItemKeys) {
		this.Z_PK = primaryKey;
		this.store = store;
		itemAvailableExceptions = new ArrayList<ItemAvailableExceptionEntity>();
		itemPriceExceptions = new ArrayList<ItemPriceExceptionEntity>();
		// Null key strings become "", so a missing value reads as no keys and string calls need no
		// null check.
		this.disabledItemKeys = disabledItemKeys == null? "" : disabledItemKeys;
		this.enabledItemKeys = enabledItemKeys == null? "" : enabledItemKeys;
	}

	@Override
	public Class<?> getDAO() { return StoreExceptionsDao.class; }

	public int Z_PK;
	
	public List<ItemAvailableExceptionEntity> itemAvailableExceptions;
	
	public List<ItemPriceExceptionEntity> itemPriceExceptions;
	
	public StoreEntity store;
	
	public String disabledItemKeys;
	
	public String enabledItemKeys;
}
