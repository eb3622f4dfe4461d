/*
 * Holds one favorite-store record with its add time and sync flag, referencing a store both by key
 * string and by entity.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.FavoriteStoreDao;

import java.util.Date;

public class FavoriteStoreEntity extends SubwayEntity 
{
	public int Z_PK;
	public String key;
	public String storeKey;
	public Date timeAdded;
	public boolean isSynchronized;
	public StoreEntity store; 
	
	/**
	 * timeAdded comes before storeKey in the argument list; storeKey and store are set
	 * independently, so nothing here keeps them consistent.
	 */
	public FavoriteStoreEntity(int z_PK, String key, Date timeAdded,
			String storeKey, StoreEntity store, boolean isSynchronized) 
	{
		super();
		Z_PK = z_PK;
		this.key = key;
		this.timeAdded = timeAdded;
		this.storeKey = storeKey;
		this.store = store;
		this.isSynchronized = isSynchronized;
	}	
	
	public FavoriteStoreEntity() {}
	
	@Override
	public Class<?> getDAO() {
		return FavoriteStoreDao.class;
	}
}
