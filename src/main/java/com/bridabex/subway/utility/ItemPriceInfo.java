package com.bridabex.subway.utility;

import java.io.Serializable;

/** When computing prices for a given store, this object
 * stores the price and whether the item is disabled. */
public final class ItemPriceInfo implements Serializable {

	final OrderInventory inventory;

	public double price;
	public double totalItemsPrice;

	public boolean disabled;

	/**
	 * disabled reflects the store's item exceptions. totalItemsPrice sums a food item's extra
	 * flavors and is 0 otherwise.
	 */
	public ItemPriceInfo( OrderInventory inventory, boolean disabled, double price, double totalItemsPrice ) {
		super();
		this.inventory = inventory;
		this.disabled = disabled;
		this.price = price;
		this.totalItemsPrice = totalItemsPrice;
	}

	@Override
	public String toString() {
		return String.format("[disabled=%b, price=%s, totalItemsPrice=%s", disabled, price, totalItemsPrice);
	}

}
