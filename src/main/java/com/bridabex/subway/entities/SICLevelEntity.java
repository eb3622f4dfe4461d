/*
 * Holds a named, keyed data string with its modification, update and processing times, and a list
 * of store item collections. The full constructor first calls this(), so both constructors start
 * with an empty, non-null storeItemCollections list. getDAO names SICLevelDao.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.SICLevelDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SICLevelEntity extends SubwayEntity {
	public int Z_PK;
	public String data;
	public String key;
	public Date modificationTime;
	public String name;
	public Date updatedOn;
	public List<StoreItemCollectionEntity> storeItemCollections;
	public Date processedOn;

	public SICLevelEntity() {
		this.storeItemCollections = new ArrayList<StoreItemCollectionEntity>();
	}

	public SICLevelEntity(int Z_PK, String data, String key, Date modificationTime, String name, Date updatedOn, Date processedOn) {
		this();
		this.Z_PK = Z_PK;
		this.data = data;
		this.key = key;
		this.modificationTime = modificationTime;
		this.name = name;
		this.updatedOn = updatedOn;
		this.processedOn = processedOn;
	}

	@Override
	public Class<?> getDAO() {
		return SICLevelDao.class;
	}

}
