/*
 * Holds one main-menu entry with description, image, position, title and a category to scroll to,
 * linked to a menu and a store item collection, plus availability fields; MainMenuDao is its
 * persistence class.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.MainMenuDao;

import java.io.Serializable;

public class MainMenuEntity extends SubwayEntity implements Serializable {
	public int Z_PK;
	public String desc;
	public String imageName;
	public String key;
	public int position;
	public String scrollToCategory;
	public String title;
	public MenuEntity menu;
	public StoreItemCollectionEntity sic;
	public boolean disabled;
	public String startDate;
	public String endDate;
	public String version;
	public boolean devOnly;
	public String flags;
	
	/**
	 * Copies all fifteen arguments unchanged; unlike MenuEntity, a null flags stays null here.
	 */
	public MainMenuEntity(int z_PK, String desc, String imageName, String key,
			int position, String scrollToCategory, String title,
			MenuEntity menu, StoreItemCollectionEntity sic, boolean disabled,
			String startDate, String endDate, String version, boolean devOnly,
			String flags) {
		super();
		Z_PK = z_PK;
		this.desc = desc;
		this.imageName = imageName;
		this.key = key;
		this.position = position;
		this.scrollToCategory = scrollToCategory;
		this.title = title;
		this.menu = menu;
		this.sic = sic;
		this.disabled = disabled;
		this.startDate = startDate;
		this.endDate = endDate;
		this.version = version;
		this.devOnly = devOnly;
		this.flags = flags;
	}	
	
	/**
	 * Leaves every field at null, false or 0.
	 */
	public MainMenuEntity() {
		super();
	}
	
	@Override
	public Class<?> getDAO()
	{
		return MainMenuDao.class;
	}
}
