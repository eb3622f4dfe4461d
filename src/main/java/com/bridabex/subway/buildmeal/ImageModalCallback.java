/*
 * Callback type for modal actions: it receives the image modal activity, a menu item and an action
 * id.
 */
package com.bridabex.subway.buildmeal;

import com.bridabex.subway.entities.MenuItemEntity;

public abstract class ImageModalCallback {
	public abstract void onModalAction(
		ImageModalViewActivity imageActivity, 
		MenuItemEntity menuItem, 
		int actionId);
}
