/*
 * Plain data holder that ties a location and a store drop-off location entity to lists of item ids
 * and item names.
 */
package com.bridabex.subway.settings;

import android.location.Location;

import com.bridabex.subway.entities.StoreDropOffLocationEntity;

import java.util.List;

public final class DropOffSearchItem {
    public Location location;
    public List<Integer> itemIds;
    public List<String> itemNames;
    public StoreDropOffLocationEntity dropOffLocation;
}
