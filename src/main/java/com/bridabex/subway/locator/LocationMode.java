package com.bridabex.subway.locator;

/**
 * What LocatorActivity centres the map on: the selected store, the device location, a searched
 * place, or nothing in particular (after returning from store detail).
 */
public final class LocationMode {
    public static final int SELECTED_STORE = 0;

    public static final int CURRENT_LOCATION = 1;

    public static final int SEARCH_LOCATION = 2;

    public static final int DEFAULT = 3;

    private LocationMode() {
    }
}
