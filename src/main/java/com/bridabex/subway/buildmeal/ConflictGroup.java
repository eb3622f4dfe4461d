/*
 * Holds one conflict section's title and its items, which ConflictAdapter renders as header plus
 * rows.
 */
package com.bridabex.subway.buildmeal;

import com.bridabex.subway.utility.ItemEntry;

import java.util.List;

final class ConflictGroup {
	final OrderConflictActivity activity;
	public List<ItemEntry> items;
	public String title;

	ConflictGroup(OrderConflictActivity orderConflictActivity) {
		this.activity = orderConflictActivity;
	}
}
