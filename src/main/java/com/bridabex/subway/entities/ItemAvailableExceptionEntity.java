/*
 * Holds one per-store availability override, an item key and a disabled flag, owned by a
 * store-exceptions entity, with ItemAvailableExceptionDao as its persistence class.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.ItemAvailableExceptionDao;

import java.io.Serializable;

public class ItemAvailableExceptionEntity extends SubwayEntity implements Serializable 
{
	public int Z_PK;
	public boolean disabled;
	public String itemKey;
	public StoreExceptionsEntity storeExceptions;
	
	/**
	 * Copies the arguments with no checks; itemKey is a plain string, not a reference to the item
	 * entity.
	 */
	public ItemAvailableExceptionEntity(int z_PK, boolean disabled,
			String itemKey, StoreExceptionsEntity storeExceptions) {
		super();
		Z_PK = z_PK;
		this.disabled = disabled;
		this.itemKey = itemKey;
		this.storeExceptions = storeExceptions;
	}
	
	public ItemAvailableExceptionEntity() {
		super();
	}
	
	@Override
	public Class<?> getDAO() {
		return ItemAvailableExceptionDao.class;
	}
}
