/*
 * One display line of an order summary. It is either a group header or an entry with a label, a
 * detail (quantity or price) and either a group name or an item name.
 */
package com.bridabex.subway.buildmeal;

public final class OrderLine {
	public boolean header;
	public String label;
	public String detail;
	public String groupName;
	public String itemName;

	public OrderLine() {

	}

	/**
	 * Sets groupName and leaves itemName null; ofItem below does the reverse.
	 */
	public static OrderLine ofNamed(String label, String groupName,
			String detail) {
		OrderLine line = new OrderLine();
		line.header = false;
		line.label = label;
		line.groupName = groupName;
		line.itemName = null;
		line.detail = detail;
		return line;
	}

	public static OrderLine ofItem(String label, String itemName, String detail) {
		OrderLine line = new OrderLine();
		line.header = false;
		line.label = label;
		line.groupName = null;
		line.itemName = itemName;
		line.detail = detail;
		return line;
	}
}
