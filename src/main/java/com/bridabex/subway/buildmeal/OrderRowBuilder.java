/*
 * Turns order data into OrderLine lists in two styles. The instance builders collect quantity rows
 * into groups keyed by ingredient category, then sort the groups by category order. The static
 * list methods emit price rows in order: base item, extras, then meal. Each instance build resets
 * the shared group map before filling it, so calls on one instance must not interleave.
 */
package com.bridabex.subway.buildmeal;

import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.OrderDetailValue;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.ItemDescriptionFormatter;
import com.bridabex.subway.utility.OrderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class OrderRowBuilder {
	private Map<String, List<OrderLine>> rowsByGroup;

	/**
	 * Creates the map and a group's list on first use, so rows keep their insertion order within
	 * each group.
	 */
	private void addRow(OrderLine line, String group) {
		if (this.rowsByGroup == null)
			this.rowsByGroup = new HashMap<String, List<OrderLine>>();
		List<OrderLine> list = this.rowsByGroup.get(group);
		if (list == null) {
			list = new ArrayList<OrderLine>();
			this.rowsByGroup.put(group, list);
		}
		list.add(line);
	}

	private void addItemRows(ItemSummary summary) {
		// Emits everything once per unit of baseValue.limit; a limit of 2 repeats each ingredient
		// row twice.
		for (int j = 0; j < summary.baseValue.limit; j++) {
			// With ingredient details, each ingredient goes under its category label and meal
			// items go under a translated "Meal" group. Without details, one base row goes into a
			// group named after the base label.
			if (summary.details != null
					&& summary.details.size() != 0) {
				for (OrderDetailValue ingredient : summary.details) {
					String description = ItemDescriptionFormatter
							.formatItemDescription("", ingredient);
					String group = OrderHelper
							.getIngredientLabel(ingredient.foodItem.foodItem.group);
					addRow(OrderLine.ofItem(null, description,
							String.format("%d", ingredient.quantity)), group);
				}
				if (summary.comboValue == null)
					continue;
				String mealGroup = Localizer.translate("Meal", "Meal");
				for (OrderDetailValue orderDetailValue : summary.comboItems) {
					addRow(OrderLine.ofNamed(null, orderDetailValue.label,
							String.format("%d", orderDetailValue.quantity)), mealGroup);
				}

				continue;
			}
			addRow(
					OrderLine.ofNamed(summary.baseValue.label, null, String.format("%d",
							summary.baseValue.quantity)), summary.baseValue.label);
		}
	}

	/**
	 * Resets the grouping so that rows from an earlier build don't leak in, and returns grouped
	 * lines with headers.
	 */
	public final List<OrderLine> buildFromItem(ItemSummary summary) {
		this.rowsByGroup = null;
		addItemRows(summary);
		return collectRows(true);
	}

	private List<OrderLine> collectRows(boolean withHeaders) {
		if (this.rowsByGroup == null)
			this.rowsByGroup = new HashMap<String, List<OrderLine>>();
		ArrayList<String> orderedKeys = new ArrayList<String>(this.rowsByGroup.keySet());
		// Groups are sorted ascending by category order. The sort is stable, but HashMap key order
		// is unspecified, so groups that tie come out in no fixed order.
		Collections.sort(orderedKeys, new Comparator<String>() {
			@Override
			public int compare(String str1, String str2) {
				int i = OrderHelper.getCategoryOrder(str1);
				int j = OrderHelper.getCategoryOrder(str2);
				if (i > j)
					return 1;
				if (j > i)
					return -1;
				return 0;
			}
		});
		Iterator<List<OrderLine>> iterator = this.rowsByGroup.values().iterator();
		while (iterator.hasNext()) {
			List<OrderLine> groupLines = iterator.next();
			groupLines.size();
		}
		if (withHeaders)
			orderedKeys.size();
		List<OrderLine> orderLines = new ArrayList<OrderLine>();
		for (String currentGroup : orderedKeys) {
			List<OrderLine> groupLines = this.rowsByGroup.get(currentGroup);
			if (groupLines == null)
				continue;
			boolean first = true;
			// With headers, a header line precedes each group. Without them, the group name is
			// written into the first line's label instead.
			if (withHeaders) {
				OrderLine orderLine = new OrderLine();
				orderLine.header = true;
				orderLine.label = currentGroup;
				orderLine.groupName = currentGroup;
				orderLines.add(orderLine);
				first = false;
			}
			for (OrderLine orderLine : groupLines) {
				if (first) {
					orderLine.label = currentGroup;
					first = false;
				}
				orderLines.add(orderLine);
			}
		}
		return orderLines;
	}

	/**
	 * Runs every menu item of the order, in OrderHelper's sort order, through the same grouping.
	 * Lines come out without headers.
	 */
	public final List<OrderLine> buildFromOrder(OrderItemEntity orderItemEntity) {
		this.rowsByGroup = null;
		List<OrderMenuItemEntity> sortedOrderMenuItemList = OrderHelper
				.sortMenuItems(orderItemEntity.orderMenuItems);
		ItemDescriptionFormatter formatter = new ItemDescriptionFormatter();
		for (OrderMenuItemEntity orderMenuItem : sortedOrderMenuItemList) {
			ItemSummary itemSummary = new ItemSummary();
			OrderHelper.fillOrderMenuItemPricing(orderMenuItem, itemSummary, 1,
					orderItemEntity.store);
			addItemRows(itemSummary);
		}
		return collectRows(false);
	}

	/**
	 * Builds header-less grouped lines for a single menu item priced against the given store.
	 */
	public final List<OrderLine> buildFromMenuItem(OrderMenuItemEntity orderMenuItemEntity,
			StoreEntity storeEntity) {
		this.rowsByGroup = null;
		ItemDescriptionFormatter formatter = new ItemDescriptionFormatter();
		ItemSummary itemSummary = new ItemSummary();
		OrderHelper.fillOrderMenuItemPricing(orderMenuItemEntity, itemSummary, 1,
				storeEntity);
		addItemRows(itemSummary);
		return collectRows(false);
	}

	/**
	 * Appends price lines per unit of baseValue.limit: the base price, the extras (labelled once),
	 * then the meal price and its items.
	 */
	private static void appendMenuItemRows(List<OrderLine> lines, StoreEntity storeEntity,
			OrderMenuItemEntity orderMenuItemEntity) {
		ItemSummary itemSummary = new ItemSummary();
		OrderHelper.fillOrderMenuItemPricing(orderMenuItemEntity, itemSummary, 0,
				storeEntity);
		for (int j = 0; j < itemSummary.baseValue.limit; j++) {
			lines.add(OrderLine.ofNamed(itemSummary.baseValue.label, null,
					SessionManager.formatPrice(itemSummary.baseValue.value)));
			if (itemSummary.extras != null && itemSummary.extras.size() > 0) {
				int i = 0;
				for (OrderDetailValue orderDetailValue : itemSummary.extras) {
					String str = ItemDescriptionFormatter.formatItemDescription("",
							orderDetailValue);
					int i1 = i + 1;
					// Only the first extra carries the "Extras" label
					lines.add(OrderLine.ofItem(i == 0 ? Localizer.translate("Extras",
							"Extras") : null, str,
							SessionManager.formatPrice(orderDetailValue.value)));
					i = i1;
				}
			}
			if (itemSummary.comboValue != null) {
				lines.add(OrderLine.ofNamed(Localizer.translate("Meal", "Meal"), null,
						SessionManager.formatPrice(itemSummary.comboValue.value)));
				for (OrderDetailValue mealItem : itemSummary.comboItems)
					lines.add(OrderLine.ofNamed(null, mealItem.label,
							SessionManager.formatPrice(mealItem.value)));
			}
		}
	}

	/**
	 * Unpackaged items come first and package contents after, so a packaged item is listed only
	 * through its package.
	 */
	public static List<OrderLine> listOrderRows(OrderItemEntity orderItemEntity) {
		ArrayList<OrderLine> lines = new ArrayList<OrderLine>();
		List<OrderMenuItemEntity> sortedItems = OrderHelper.sortMenuItems(orderItemEntity.orderMenuItems);
		ItemDescriptionFormatter formatter = new ItemDescriptionFormatter();
		for (OrderMenuItemEntity orderMenuItem : sortedItems) {
			if (OrderHelper.isPackaged(orderMenuItem.menuItem))
				continue;
			appendMenuItemRows(lines, orderItemEntity.store, orderMenuItem);
		}
		Iterator<OrderPackageEntity> packageIterator = orderItemEntity.orderPackages.iterator();
		while (packageIterator.hasNext()) {
			OrderPackageEntity orderPackage = packageIterator.next();
			for (OrderMenuItemEntity packageItem : orderPackage.packageOrderMenuItems) {
				appendMenuItemRows(lines, orderItemEntity.store, packageItem);
			}
		}
		return lines;
	}

	/**
	 * Price lines for one menu item, with no grouping or headers.
	 */
	public static List<OrderLine> listMenuItemRows(OrderMenuItemEntity orderMenuItemEntity,
			StoreEntity storeEntity) {
		ArrayList<OrderLine> lines = new ArrayList<OrderLine>();
		ItemDescriptionFormatter formatter = new ItemDescriptionFormatter();
		appendMenuItemRows(lines, storeEntity, orderMenuItemEntity);
		return lines;
	}
}
