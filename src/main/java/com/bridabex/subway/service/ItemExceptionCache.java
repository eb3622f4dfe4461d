/*
 * Caches, per store key, a store's item exceptions, parsed into a map that holds the disabled key
 * list, the enabled key list and the price exceptions indexed by item key. Each getter goes
 * through loadStore, which builds the entry on first use from the store's comma-separated key
 * strings and its price exception list. removeStore and clear drop entries, so the next call
 * reparses them from the store entity. getPriceValue reads a numeric field of a price exception by
 * reflection and derives the field name from a dotted path.
 */
package com.bridabex.subway.service;

import com.bridabex.subway.entities.ItemPriceExceptionEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreExceptionsEntity;
import com.bridabex.subway.utility.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class ItemExceptionCache {
	private static ItemExceptionCache instance;

	/*
	 * { StoreKey : { "disabled" : [ itemkey1, itemkey2, … ], "enabled" : [
	 * itemkey1, itemkey2, … ], "price" : { itemkey : priceException, … }, }, }.
	 */
	private HashMap<String, HashMap<String, Object>> cache = new HashMap();

	public static ItemExceptionCache getInstance() {
		if (instance == null) {
			instance = new ItemExceptionCache();
		}

		return instance;
	}

	private ItemExceptionCache() {
	}

	public final void clear() {
		cache.clear();
	}

	public final void removeStore(StoreEntity store) {
		cache.remove(store.key);
	}

	/**
	 * Returns the cached entry and builds it on a miss. A store with no exceptions gets an empty
	 * map that is not stored, so it is rebuilt on each call and the getters fall back to their
	 * defaults.
	 */
	private HashMap<String, Object> loadStore(StoreEntity store) {
		HashMap<String, Object> cached = cache.get(store.key);
		if (cached == null) {
			Logger.logVerbose("ItemExceptionCache.loadStore: store=%s/%s", store.key, store.name);
			StoreExceptionsEntity exceptions = store.exceptions;
			if (exceptions == null) {
				cached = new HashMap();
			} else {
				List disabledItemKeys = new ArrayList();
				List<String> enabledItemKeys = new ArrayList();

				// The empty check matters because splitting an empty string yields one empty key.
				// "a,b" becomes ["a", "b"], and spaces around keys are not trimmed.
				if (!exceptions.disabledItemKeys.equals("")) {
					disabledItemKeys = Arrays.asList(exceptions.disabledItemKeys.split(","));
				}

				if (!exceptions.enabledItemKeys.equals("")) {
					enabledItemKeys = Arrays.asList(exceptions.enabledItemKeys.split(","));
				}

				Logger.logVerbose("ItemExceptionCache.loadStore: disabledItemKeys=%s", disabledItemKeys.toString());
				Logger.logVerbose("ItemExceptionCache.loadStore: enabledItemKeys=%s", enabledItemKeys.toString());

				HashMap<String, ItemPriceExceptionEntity> priceExceptions = new HashMap();
				for (ItemPriceExceptionEntity e : exceptions.itemPriceExceptions) {
					// If two price exceptions share an item key, the later one in the list wins.
					priceExceptions.put(e.itemKey, e);
				}

				cached = new HashMap();
				cached.put("disabled", disabledItemKeys);
				cached.put("enabled", enabledItemKeys);
				cached.put("price", priceExceptions);
				cache.put(store.key, cached);
			}
		}
		return cached;
	}

	public final List<String> getDisabledItemKeys(StoreEntity store) {
		Object disabledItemKeys = loadStore(store).get("disabled");
		if (disabledItemKeys != null) {
			return (List<String>) disabledItemKeys;
		} else {
			// A store without exceptions gets a fresh empty list here, whereas getEnabledItemKeys
			// returns null in the same case.
			return new ArrayList();
		}
	}

	public final List<String> getEnabledItemKeys(StoreEntity store) {
		Object enabledItemKeys = loadStore(store).get("enabled");
		if (enabledItemKeys != null) {
			return (List<String>) enabledItemKeys;
		} else {
			return null;
		}
	}

	public final ItemPriceExceptionEntity getPriceException(StoreEntity store, String itemKey) {
		Object priceExceptions = loadStore(store).get("price");
		if (priceExceptions != null) {
			return ((HashMap<String, ItemPriceExceptionEntity>) priceExceptions).get(itemKey);
		} else {
			return null;
		}
	}

	// Turns a dotted path like "a.b.c" into a camel-cased field name "aBC".
	private String toFieldName(String path) {
		// In the base case, a segment with no dot is used unchanged. For "a.b.c" the recursion
		// yields "bC" for "b.c", and the result is "a" + "B" + "C" = "aBC".
		if (!path.contains(".")) {
			return path;
		}

		int dot = path.indexOf(".");

		String legsStr = path.substring(0, dot);
		String bodyStr = toFieldName(path.substring(dot + 1));

		return legsStr + bodyStr.substring(0, 1).toUpperCase(Locale.US) + bodyStr.substring(1);
	}

	/**
	 * Returns the double value of the price exception field named by the dotted path, so
	 * "price.small" reads field priceSmall. Field.getDouble also widens int, long and float
	 * fields. A missing exception or any reflection failure gives NaN, so callers must test with
	 * Double.isNaN rather than ==.
	 */
	public final double getPriceValue(StoreEntity store, String itemKey, String pathInException) {
		String field = toFieldName(pathInException);

		ItemPriceExceptionEntity priceException = getPriceException(store, itemKey);
		if (priceException != null) {
			try {
				Field fld = priceException.getClass().getDeclaredField(field);
				double value = fld.getDouble(priceException);
				return value;
			} catch (IllegalArgumentException e) {
				Logger.logError(
						String.format("Error calling ItemExceptionCache.priceExceptionsForStore Method params: %s",
								Arrays.toString(new Object[] { store, itemKey, pathInException })),
						e);
			} catch (SecurityException e) {
				Logger.logError(
						String.format("Error calling ItemExceptionCache.priceExceptionsForStore Method params: %s",
								Arrays.toString(new Object[] { store, itemKey, pathInException })),
						e);
			} catch (IllegalAccessException e) {
				Logger.logError(
						String.format("Error calling ItemExceptionCache.priceExceptionsForStore Method params: %s",
								Arrays.toString(new Object[] { store, itemKey, pathInException })),
						e);
			} catch (NoSuchFieldException e) {
				Logger.logError(
						String.format("Error calling ItemExceptionCache.priceExceptionsForStore Method params: %s",
								Arrays.toString(new Object[] { store, itemKey, pathInException })),
						e);
			}
		}
		return Double.NaN;
	}
}
