/*
 * Abstract source that hands back a list of menu item entities.
 */
package com.bridabex.subway.baseclasses;

import com.bridabex.subway.entities.MenuItemEntity;

import java.util.List;

public abstract class MenuItemProvider {

	public abstract List<MenuItemEntity> getMenuItems();

}
