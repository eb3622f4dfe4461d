/*
 * Plain holder pairing a label with a count and an amount; the note starts out empty.
 */
package com.bridabex.subway.buildmeal;

public final class ItemAmount {
	public String label;
	public int count;
	public double amount;
	public String note;

	public ItemAmount(String label, int count, double amount) {
		this.label = label;
		this.count = count;
		this.amount = amount;
		this.note = "";
	}
}
