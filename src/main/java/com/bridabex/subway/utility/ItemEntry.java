/*
 * Serializable record tying an item object to its group, item and price keys and its price state.
 * getDisplayName finds a readable name for the item, and toString uses that name too.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;

import java.io.Serializable;
import java.util.HashMap;

public final class ItemEntry
  implements Serializable
{
  public String groupKey;
  public String itemKey;
  public String priceKey;
  public HashMap<String, ItemPriceInfo> stateDict;
  public Object item;
  public MenuItemVariantEntity variant;

  public final String getDisplayName()
  {
    // Known entity types are named directly. Anything else is tried by reflection on the fields
    // displayName, then title, then name, ending with "Unknown item [itemKey]". Only fields
    // declared on the item's own class are found, and a missing one yields null. A null item
    // throws NullPointerException from the reflection lookup.
    if ((this.item instanceof MenuItemEntity))
      return OrderHelper.getFullName((MenuItemEntity)this.item, this.variant);
    if ((this.item instanceof FoodItemEntity))
      return ((FoodItemEntity)this.item).displayName;
    String str = ReflectionHelper.getStringValue(this.item, "displayName");
    if (str == null)
    {
      str = ReflectionHelper.getStringValue(this.item, "title");
      if (str == null)
      {
        str = ReflectionHelper.getStringValue(this.item, "name");
        if (str == null)
          str = String.format("Unknown item [%s]", new Object[] { this.itemKey });
      }
    }
    return str;
  }

  @Override
  public final String toString()
  {
    return String.format("[itemKey=%s, priceKey=%s, item=%s, stateDict=%s]", new Object[] { this.itemKey, this.priceKey, getDisplayName(), this.stateDict });
  }
}
