/*
 * Routes a click on a drink row's image to DrinksViewAdapter.onItemSelected with the item fixed at
 * construction; the clicked view supplies the row tag.
 */
package com.bridabex.subway.buildmeal;

import android.view.View;

import com.bridabex.subway.entities.MenuItemEntity;

final class MenuItemClickListener implements View.OnClickListener{
	MenuItemEntity entity;
	final DrinksViewAdapter adapter;
	public MenuItemClickListener(DrinksViewAdapter adapter, MenuItemEntity entity) {
		this.adapter = adapter;
		this.entity = entity;
	}
	@Override
	public void onClick(View v) {
		adapter.onItemSelected(entity, v);
	}
}
