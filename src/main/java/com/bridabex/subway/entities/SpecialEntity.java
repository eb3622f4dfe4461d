/*
 * Describes one promotion: title, details, image names, display position, validity fields and
 * promo code. It is linked to a StoreItemCollectionEntity through sic and saved through
 * SpecialEntityDao. The full constructor copies each argument as given, with no defaults or
 * checks.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.SpecialEntityDao;

public class SpecialEntity extends SubwayEntity implements java.io.Serializable
{
	public SpecialEntity(int primaryKey,
			String details,
			java.util.Date expirationDate,
			String key,
			String largeImageName,
			int position,
			String shortDesc,
			String smallImageName,
			String title,
			StoreItemCollectionEntity sic,
			String flags,
			String xlImageName,
			boolean disabled,
			String startDate, 
			String endDate,
			String version, 
			boolean devOnly,
			String promoCode, 
			String redeemStatus) 
	{
		this.Z_PK = primaryKey;
		this.details = details;
		this.expirationDate = expirationDate;
		this.key = key;
		this.largeImageName = largeImageName;
		this.position = position;
		this.shortDesc = shortDesc;
		this.smallImageName = smallImageName;
		this.title = title;
		this.sic = sic;
		this.flags = flags;
		this.xlImageName = xlImageName;
		this.disabled = disabled;
		this.startDate = startDate;
		this.endDate = endDate;
		this.version = version;
		this.devOnly = devOnly;
		this.promoCode = promoCode;
		this.redeemStatus = redeemStatus;
	}
	
	/**
	 * Leaves every field at its Java default, so all references, sic included, start null.
	 */
	public SpecialEntity()
	{
	}
	
	@Override
	public Class<?> getDAO() { return SpecialEntityDao.class; }
	
	public int Z_PK;

	public String details;

	public java.util.Date expirationDate;

	public String key;

	public String largeImageName;

	public int position;

	public String shortDesc;

	public String smallImageName;

	public String title;
	
	/**
	 * Back reference to the owning collection; assigning it does not add this special to
	 * sic.specials, so the caller keeps both sides in step.
	 */
	public StoreItemCollectionEntity sic;
	
	public String flags;

	public String xlImageName;
	
	public boolean disabled;
	
	/**
	 * Unlike expirationDate, these dates stay as raw strings and are not parsed here.
	 */
	public String startDate; 
	public String endDate;
	public String version; 
	public boolean devOnly;
	public String promoCode; 
	public String redeemStatus;
}
