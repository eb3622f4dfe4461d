/*
 * Sorts lists in place with Collections.sort, which is stable, so items that compare equal keep
 * their incoming order. Menu items go by position and food items by their food item's position.
 * Order menu items go by column, then position, then the position of their first food item.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MenuSorter
{
  public static void sortMenuItems(List<MenuItemEntity> list)
  {
    Collections.sort(list, new Comparator()
    {
      @Override
      public final int compare(Object first, Object second)
      {
        MenuItemEntity firstItem = (MenuItemEntity)first;
        MenuItemEntity secondItem = (MenuItemEntity)second;
        // Positions are scaled by 100 and truncated to int. 2.5 against 2.25 gives 25, while a
        // difference below 0.01 gives 0 and counts as equal.
        return (int)(100.0D * firstItem.position - 100.0D * secondItem.position);
      }
    });
  }

  public static void sortFoodItems(List<OrderFoodItemEntity> list)
  {
    Collections.sort(list, new Comparator()
    {
      @Override
      public final int compare(Object first, Object second)
      {
        OrderFoodItemEntity firstItem = (OrderFoodItemEntity)first;
        OrderFoodItemEntity secondItem = (OrderFoodItemEntity)second;
        // Ascending by position; an entry with a null foodItem throws NullPointerException.
        return firstItem.foodItem.position - secondItem.foodItem.position;
      }
    });
  }

  public static void sortOrderMenuItems(List<OrderMenuItemEntity> list)
  {
    Collections.sort(list, new Comparator()
    {
      @Override
      public final int compare(Object first, Object second)
      {
        OrderMenuItemEntity firstItem = (OrderMenuItemEntity)first;
        OrderMenuItemEntity secondItem = (OrderMenuItemEntity)second;
        int i = firstItem.menuItem.column - secondItem.menuItem.column;
        if (i == 0)
          i = (int)(100.0D * firstItem.menuItem.position - 100.0D * secondItem.menuItem.position);
        if (i == 0)
        {
          // Tie-break on each line's first food item. With both present, the result is the
          // difference of their positions; if only one side has food items, its position alone
          // decides, negated when it is the second.
          if ((firstItem.orderFoodItems != null) && (firstItem.orderFoodItems.size() > 0))
            i += firstItem.orderFoodItems.get(0).foodItem.position;
          if ((secondItem.orderFoodItems != null) && (secondItem.orderFoodItems.size() > 0))
            i -= secondItem.orderFoodItems.get(0).foodItem.position;
        }
        return i;
      }
    });
  }
}
