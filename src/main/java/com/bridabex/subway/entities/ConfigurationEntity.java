/*
 * Holds a configuration record: version and status strings, client version bounds, a store item
 * collection key and mode, and two timestamps, with ConfigurationDao as its persistence class.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.ConfigurationDao;

import java.util.Date;

public class ConfigurationEntity extends SubwayEntity
{
	public int Z_PK;
	public String key;
	public String version;
	public String status;
	public String sicKey;
	public String sicMode;
	public String latestClientVersion;
	public String minimumClientVersion;
	
	public Date updatedOn;
	public java.util.Date sicModificationTime;
	
	public  ConfigurationEntity() 
	{	
	}
	
	/**
	 * Parameter order differs from field order: latestVersion and minimumVersion go to
	 * latestClientVersion and minimumClientVersion, and sicModTime, the eighth argument, goes to
	 * sicModificationTime.
	 */
	public ConfigurationEntity(int z_PK, String key, String version,
			String status, String latestVersion, String minimumVersion, String sicKey,
			java.util.Date sicModTime, String sicMode, java.util.Date updatedOn) 
	{
		super();
		Z_PK = z_PK;
		this.key = key;
		this.version = version;
		this.status = status;
		this.latestClientVersion = latestVersion;
		this.minimumClientVersion = minimumVersion;
		this.sicKey = sicKey;
		this.sicModificationTime = sicModTime;
		this.sicMode = sicMode;
		this.updatedOn = updatedOn;
	}

	@Override
	public Class<?> getDAO() 
	{
		return ConfigurationDao.class;
	}
}
