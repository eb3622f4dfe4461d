/*
 * Bit masks for pin traits; each is a distinct power of two, so OR-ing them gives a unique value
 * from 0 to 63 for each combination.
 */
package com.bridabex.subway.locator;

public final class PinFlags
{
	public static final int PIN_ONLINEORDERS_MASK = 0x1;
	public static final int PIN_FAVORITE_MASK = 0x2;
	public static final int PIN_24HOURS_MASK = 0x4;
	public static final int PIN_SELECTED_MASK = 0x8;
	public static final int PIN_DRIVETHRU_MASK = 0x10;
	public static final int PIN_DELIVERY_MASK = 0x20;
	
	public PinFlags()
{
	this.flags = 0;
}

	/**
	 * Starts at 0 from the constructor and is built up by OR-ing masks.
	 */
	public int flags;
}
