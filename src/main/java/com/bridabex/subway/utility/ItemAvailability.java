/*
 * Sorts an order inventory's entries for one store into unavailable items and price-increase
 * items, using each entry's stateDict lookups keyed by a state name. buildComparison compares the
 * entry under two keys, while buildAvailability checks one key and leaves the price-increase list
 * null. The has methods then read those lists, treating null and empty alike, so callers can ask
 * whether anything changed without checking for null.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.entities.StoreEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ItemAvailability {

    public List<ItemEntry> priceIncreaseItems;
    public List<ItemEntry> unavailableItems;
    public StoreEntity store;

    /**
     * Compares each entry's state under previousKey and key: disabled entries are
     * unavailable, entries with a higher price or total price are price increases.
     */
    public final static ItemAvailability buildComparison(
            final OrderInventory itemsInfo,
            final String previousKey, String key, final StoreEntity store) {
        ItemAvailability availability = new ItemAvailability();
        availability.store = store;

        ItemPriceInfo prevPriceInfo;
        ItemPriceInfo priceInfo;
        List<ItemEntry> unavailableItemEntries = new ArrayList<ItemEntry>();
        List<ItemEntry> priceIncrementItemEntries = new ArrayList<ItemEntry>();

        Collection<ItemEntry> entries = itemsInfo.entries.values();
        for (ItemEntry entry : entries) {
            // If either lookup yields null, the field reads below throw a NullPointerException, so
            // both keys must resolve for every entry.
            prevPriceInfo = entry.stateDict.get(previousKey);
            priceInfo = entry.stateDict.get(key);
            // A disabled entry counts only as unavailable, even if its price also rose; the
            // else-if chain puts each entry in at most one list.
            if (priceInfo.disabled) {
                unavailableItemEntries.add(entry);
            } else if (priceInfo.price > prevPriceInfo.price) {
                priceIncrementItemEntries.add(entry);
            } else if (priceInfo.totalItemsPrice > prevPriceInfo.totalItemsPrice){
                priceIncrementItemEntries.add(entry);
            }
        }

        availability.unavailableItems = unavailableItemEntries;
        availability.priceIncreaseItems = priceIncrementItemEntries;

        return availability;
    }

    public final static ItemAvailability buildAvailability(
            final OrderInventory itemsInfo, final String key, final StoreEntity store) {
        ItemAvailability availability = new ItemAvailability();
        availability.store = store;

        List<ItemEntry> unavailableItemEntries = new ArrayList<ItemEntry>();

        Collection<ItemEntry> entries = itemsInfo.entries.values();
        for (ItemEntry entry : entries) {
            ItemPriceInfo priceInfo = entry.stateDict.get(key);
            if (priceInfo.disabled) {
                unavailableItemEntries.add(entry);
            }
        }

        availability.unavailableItems = unavailableItemEntries;
        // Null rather than empty, so hasPriceIncreaseItems reports false, and code reading the
        // field directly must check for null.
        availability.priceIncreaseItems = null;

        return availability;
    }


    public final boolean hasUnavailableItems() {
        return unavailableItems != null && unavailableItems.size() > 0;
    }

    public final boolean hasPriceIncreaseItems() {
        return priceIncreaseItems != null && priceIncreaseItems.size() > 0;
    }

    public final boolean hasAnyChanges() {
        return hasUnavailableItems() || hasPriceIncreaseItems();
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Price Increase Items: ");
        result.append(priceIncreaseItems);
        result.append("\n");
        result.append("unavailable Items: ");
        result.append(unavailableItems);
        return result.toString();
    }
}
