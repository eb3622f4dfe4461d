package com.bridabex.subway.entities;

import com.bridabex.subway.dao.OrderDiscountEntityDao;

import java.io.Serializable;

public class OrderDiscountEntity extends com.bridabex.subway.entities.SubwayEntity implements Serializable {
	public int Z_PK;
	public double amount;
	public String name;
	public int position;
	public OrderEntity order;

	@Override
	public Class<?> getDAO() {
		return OrderDiscountEntityDao.class;
	}


	/** private copy constructor */
	private OrderDiscountEntity(OrderDiscountEntity discount) {
		this.Z_PK = discount.Z_PK;
		this.amount = discount.amount;
		this.name = discount.name;
		this.position = discount.position;
		this.order = discount.order;
	}

	/** default constructor */
	public OrderDiscountEntity() {
	}


	/***
	 * Create a shallow copy of the input OrderDiscountEntity.
	 * 
	 * @param discount
	 * @return a shallow "copy", new instance, of the OrderDiscountEntity
	 */
	public static OrderDiscountEntity shallowClone(OrderDiscountEntity discount) {
		return new OrderDiscountEntity(discount);
	}

}
