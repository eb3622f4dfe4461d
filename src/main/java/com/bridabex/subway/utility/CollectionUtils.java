package com.bridabex.subway.utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CollectionUtils {

	public static List<?> sortByPosition(final List<?> set) {
		return sortByField(set, "position");
	}

	/**
	 * Sorts the given list in place by any field; returns a copy of the list
	 * taken before sorting.
	 */
	public static <T> List<T> sortByField(final List<T> set, final String field) {
		// copy of the list before sorting
		ArrayList<T> rslt = new ArrayList<T>(set);
		// sort the given list by the field's value
		Collections.sort(set, new Comparator<Object>() {

			@Override
			public int compare(Object w1, Object w2) {
				// equal unless the values can be compared
				int compareValue = 0;
				try {
					Object comparedObject1 = ReflectionHelper
							.objectValueForKey(w1, field);
					Object comparedObject2 = ReflectionHelper
							.objectValueForKey(w2, field);
					if (comparedObject1 instanceof Integer) {
						compareValue = ((Integer) comparedObject1)
								.intValue()
								- ((Integer) comparedObject2).intValue();
					} else {
						// default to double
						double compareA = ((Double) comparedObject1)
								.doubleValue();
						double compareB = ((Double) comparedObject2)
								.doubleValue();
						compareValue = (compareA > compareB) ? 1
								: ((compareB > compareA) ? -1 : 0);
					}

				} catch (Exception e) {
					Logger.logError(
							"Could not execute method: CollectionUtils.sortedArrayFromSetByPosition(List<?> set)" + e.getMessage());
				}

				return compareValue;
			}
		});
		return rslt;
	}

	/**
	 * Retrieve the first object in the collection where 'key' attribute matches
	 * 'keyValue'
	 * 
	 * @param collection
	 *            collection of objects with 'key' attributes
	 * @param key
	 *            value to search for
	 * @return the matching object or null
	 * 
	 */
	public static Object findByKey(List<?> collection, String key) {
		String k,
		field = "key";
		Field f;
		Class <? extends Object > c;
		for (Object i: collection) {
			try {
				c = i.getClass();
				f = c.getField(field);
				k = (String) f.get(i);
				if(k.equals(key))
					return i;
			}catch (Exception e) {
				Logger.logError(e.getMessage());
			}
		}
		return null;
	}
}
