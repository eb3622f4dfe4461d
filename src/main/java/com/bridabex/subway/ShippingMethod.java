package com.bridabex.subway;

/**
 * Local shipping method enumeration
 */
public enum ShippingMethod {

    /**
     * Order is expected to be delivered to a giver address
     */
	SWShippingMethodDelivery,
    /**
     * Order is expected to be dropped at a location and then collected
     */
    SWShippingMethodDropOff,
    /**
     * Order is expected to be picked up at a store
     */
    SWShippingMethodPickUp;
}
