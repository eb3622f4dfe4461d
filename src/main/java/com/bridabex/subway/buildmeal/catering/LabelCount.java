package com.bridabex.subway.buildmeal.catering;

import java.util.ArrayList;
import java.util.List;

/** Label count model - simple container for data transfer */
final class LabelCount
{
  public String name;
  public String store;
  public int    count;

  /**
   * Instances are created only through parseFlavors.
   */
  private LabelCount()
  {
  }

  /**
   * @param flavor
   *          Data in format of name:count
   * @param defaultStore
   *          Default store to use
   * @return LabelCount items, empty if no parseable data is present
   */
  public static List<LabelCount> parseFlavors(final String[] flavor, final String defaultStore)
  {
    List<LabelCount> flavors = new ArrayList<LabelCount>();
    for (String string : flavor) {
      // Each entry must be exactly name:count. "Turkey:3" gives name Turkey and count 3, while
      // "Turkey" or "a:b:c" is skipped. A non-numeric count throws NumberFormatException, and a
      // null array throws NullPointerException.
      String[] data = string.split(":");
      if (data.length == 2) {
        int count = Integer.parseInt(data[1]);
        String name = data[0];
        String store = defaultStore;
        LabelCount item = new LabelCount();
        item.name = name;
        item.store = store;
        item.count = count;
        flavors.add(item);
      }
    }

    return flavors;
  }
}
