/*
 * Filters the menu list in three stages that narrow one working list: required flags, then a
 * calorie ceiling, then a case-insensitive text match. publishResults hands the result to the
 * shared MenuItemAdapter.menuItems list and refreshes the screen's search arrows. Along the way it
 * writes the adapter's filtered, flagMatched, cachedSearchText and searchText fields.
 */
package com.bridabex.subway.buildmeal;

import android.widget.Filter;

import com.bridabex.subway.entities.MenuItemEntity;

import java.util.ArrayList;
import java.util.List;

final class MenuItemFilter extends Filter {
	final MenuItemAdapter adapter;

	private MenuItemFilter(MenuItemAdapter menuItemAdapter) {
		adapter = menuItemAdapter;
	}

	// Package-level entry point to the private constructor.
	MenuItemFilter(MenuItemAdapter menuItemAdapter, byte ignored) {
		this(menuItemAdapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final FilterResults performFiltering(CharSequence charSequence) {
		// These flags are reset on every run and are set again only by a stage that actually
		// applies.
		adapter.filtered = false;
		adapter.flagMatched = false;
		FilterResults filterResults = new FilterResults();
		List<MenuItemEntity> menuItems2 = adapter.allItems;
		int menuItemCount = menuItems2.size();
		// Every enabled flag must be present, so the tests are ANDed. With vegetarian and hot sub
		// both on, an item tagged only $Vegetarian is dropped.
		if (adapter.sixGramsOnly || adapter.vegetarianOnly
				|| adapter.hotSubOnly || adapter.coldSubOnly
				|| adapter.freshFitOnly || adapter.fiveFootlongOnly
				|| adapter.featuredOnly) {
			ArrayList<MenuItemEntity> filtered2 = new ArrayList<MenuItemEntity>(
					menuItemCount);
			int menuItemCount2 = menuItems2.size();
			for (int i = 0; i < menuItemCount2; i++) {
				MenuItemEntity item = menuItems2.get(i);
				boolean include = true;
				if (adapter.sixGramsOnly)
					include = item.flags.contains("$6Grams");
				if (adapter.vegetarianOnly && include)
					include = item.flags.contains("$Vegetarian");
				if (adapter.hotSubOnly && include)
					include = item.flags.contains("$HotSub");
				if (adapter.coldSubOnly && include)
					include = item.flags.contains("$ColdSub");
				if (adapter.freshFitOnly && include)
					include = item.flags.contains("$FreshFit");
				if (adapter.fiveFootlongOnly && include)
					include = item.flags.contains("$5Regular");
				if (adapter.featuredOnly && include)
					include = item.flags.contains("$Featured");
				if (!include)
					continue;
				filtered2.add(item);
				adapter.flagMatched = true;
			}
			menuItems2 = filtered2;
		}
		// A null or empty constraint keeps the previously cached text, so the last non-empty
		// search still applies.
		if (charSequence != null && charSequence.length() > 0)
			adapter.cachedSearchText = charSequence.toString();
		synchronized (adapter.cachedSearchText) {
			// A 3 or 4 digit calorie value limits the items to that many calories
			if (adapter.calorieLimit.length() > 2
					&& adapter.calorieLimit.length() < 5) {
				try {
					int calTarget = Integer.valueOf(adapter.calorieLimit
							.toString());
					// Only 3 or 4 characters count, so "45" is ignored. "450" keeps items with 450
					// calories or fewer, and non-digit text throws and leaves the list as it was.
					if (calTarget >= 0) {
						List<MenuItemEntity> filtered = new ArrayList<MenuItemEntity>(
								menuItemCount);
						adapter.filtered = true;
						int menuItemCount3 = menuItems2.size();
						for (int j = 0; j < menuItemCount3; j++) {
							MenuItemEntity item2 = menuItems2.get(j);
							if (item2.calories > calTarget)
								continue;
							filtered.add(item2);
						}
						menuItems2 = filtered;
					}
				} catch (NumberFormatException e) {
				}
			}
			// Matches are tested against the lowercased name and description joined by a space, so
			// a phrase can span the two.
			if (adapter.cachedSearchText != null
					&& !adapter.cachedSearchText.trim().equals("")) {
				List<MenuItemEntity> filtered3 = new ArrayList<MenuItemEntity>(
						menuItemCount);
				adapter.filtered = true;
				int menuItemCount4 = menuItems2.size();
				for (int k = 0; k < menuItemCount4; k++) {
					MenuItemEntity item3 = menuItems2.get(k);
					if (!(item3.displayName.toLowerCase() + " " + item3.desc
							.toLowerCase())
							.contains(adapter.cachedSearchText.toLowerCase()))
						continue;
					filtered3.add(item3);
				}
				menuItems2 = filtered3;
			}
			// searchText follows only searches that found something, so a query with no matches
			// leaves the last good text.
			if (menuItems2.size() > 0) {
				adapter.searchText = adapter.cachedSearchText;
			}
			filterResults.values = menuItems2;
			filterResults.count = menuItems2.size();
			return filterResults;
		}
	}

	@Override
	protected final void publishResults(CharSequence charSequence,
			FilterResults filterResults) {
		MenuItemAdapter.menuItems = (ArrayList<MenuItemEntity>) filterResults.values;
		// An empty result invalidates the data instead of just signalling a change.
		if (filterResults.count > 0) {
			this.adapter.notifyDataSetChanged();
		} else {
			this.adapter.notifyDataSetInvalidated();
		}
		MenuItemTableActivity.updateSearchArrows(this.adapter.activity);
	}
}
