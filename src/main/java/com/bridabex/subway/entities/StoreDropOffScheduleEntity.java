/*
 * One drop-off schedule for a location, with weekdays and times held as unparsed strings and saved
 * through StoreDropOffScheduleDao.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.StoreDropOffScheduleDao;

public class StoreDropOffScheduleEntity extends SubwayEntity implements java.io.Serializable
{
	public StoreDropOffScheduleEntity()
	{
		this.Z_PK = 0;
	}
	
	/**
	 * Sets only the back reference; the schedule is not added to location.schedules here.
	 */
	public StoreDropOffScheduleEntity(int primaryKey,
			String daysOfTheWeek,
			String times,
			StoreDropOffLocationEntity location) 
	{
		this.Z_PK = primaryKey;
		this.daysOfTheWeek = daysOfTheWeek;
		this.times = times;
		this.location = location;
	}
	
	@Override
	public Class<?> getDAO() { return StoreDropOffScheduleDao.class; }

	public int Z_PK;

	public StoreDropOffLocationEntity location;
	
	public String daysOfTheWeek;

	public String times;
}
