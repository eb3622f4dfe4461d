/*
 * Holds one per-store price override for an item key, with separate prices for several sizes,
 * salad, combo and kids combo, plus a portion string, owned by a store-exceptions entity.
 */
package com.bridabex.subway.entities;

import com.bridabex.subway.dao.ItemPriceExceptionDao;

import java.io.Serializable;

public class ItemPriceExceptionEntity extends SubwayEntity implements
		Serializable {

	public int Z_PK;

	public double comboPrice;

	public double deluxePrice;

	public String itemKey;

	public double price;

	public double price3;

	public double price4;

	public double price6;

	public double price12;

	public double priceSalad;

	public double kidsComboPrice;

	public String portion;

	public StoreExceptionsEntity storeExceptions;

	/**
	 * Argument order differs from field order: price3, portion, price4 and kidsComboPrice come
	 * after storeExceptions. deluxePrice is not a parameter, so it keeps its default 0.0 unless
	 * set afterward.
	 */
	public ItemPriceExceptionEntity(int z_PK, double comboPrice,
			String itemKey, double price, double price6, double price12,
			double priceSalad, StoreExceptionsEntity storeExceptions,
			double price3, String portion, double price4, double kidsComboPrice) {
		super();
		Z_PK = z_PK;
		this.comboPrice = comboPrice;
		this.itemKey = itemKey;
		this.price = price;
		this.price3 = price3;
		this.price4 = price4;
		this.price6 = price6;
		this.price12 = price12;
		this.priceSalad = priceSalad;
		this.portion = portion;
		this.kidsComboPrice = kidsComboPrice;
		this.storeExceptions = storeExceptions;
	}

	public ItemPriceExceptionEntity() {
		super();
	}

	@Override
	public Class<?> getDAO() {
		return ItemPriceExceptionDao.class;
	}

}
