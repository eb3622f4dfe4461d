/*
 * A store's drop-off point, with address, coordinates, display name, group, image and message,
 * plus its StoreDropOffScheduleEntity rows and a back reference to the store.
 * SettingsEntity.dropOffLocation finds an instance by comparing key.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.StoreDropOffLocationDao;

import java.util.ArrayList;
import java.util.List;

public class StoreDropOffLocationEntity extends SubwayEntity implements java.io.Serializable
{
	/**
	 * Starts with an empty schedules list so callers can add schedules without a null check. The
	 * full constructor instead keeps whatever list it is given, null included, and shares it with
	 * the caller.
	 */
	public StoreDropOffLocationEntity()
	{
		this.Z_PK = 0;
		schedules = new ArrayList<StoreDropOffScheduleEntity>();
	}
	
	public StoreDropOffLocationEntity(int primaryKey,
			String desc,
			boolean disabled,
			String key,
			double latitude,
			double longitude,
			String name,
			int position,
			List<StoreDropOffScheduleEntity> schedules,
			StoreEntity store,
			String address1,
			String address2,
			String city,
			String state,
			String zipCode,
			String groupName,
			String imageName,
			String message) 
	{
		this.Z_PK = primaryKey;
		this.desc = desc;
		this.disabled = disabled;
		this.key = key;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.position = position;
		this.schedules = schedules;
		this.store = store;
		this.address1 = address1;
		this.address2 = address2;
		this.city = city;
		this.state = state;
		this.zipCode = zipCode;
		this.groupName = groupName;
		this.imageName = imageName;
		this.message = message;
	} 
	
	@Override
	public Class<?> getDAO() { return StoreDropOffLocationDao.class; }

	public int Z_PK;
	
	public String desc;
	
	public boolean disabled;
	
	/**
	 * Must be non-null for SettingsEntity.dropOffLocation, which calls equals on it.
	 */
	public String key;
	
	/**
	 * Both coordinates stay 0 when the no-argument constructor is used.
	 */
	public double latitude = 0;

	public double longitude = 0;
	
	public String name;
	
	public int position;

	public List<StoreDropOffScheduleEntity> schedules;
	
	public StoreEntity store;
	
    public String address1;

    public String address2;

    public String city;

    public String state;

    public String zipCode;

    public String groupName;

    public String imageName;

    public String message;

}
