/*
 * Identifies which of the three My Subway tabs is currently shown.
 */
package com.bridabex.subway.mysubway;

public enum MySubwayTab {

    Favorites,
    PastOrders,
    Stores
}
