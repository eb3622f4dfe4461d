/*
 * Orders order menu items by ascending quantity.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.entities.OrderMenuItemEntity;

import java.util.Comparator;

final class OrderMenuItemQuantityComparator
  implements Comparator
{
  @Override
  public final int compare(Object first, Object second)
  {
    OrderMenuItemEntity firstItem = (OrderMenuItemEntity)first;
    OrderMenuItemEntity secondItem = (OrderMenuItemEntity)second;
    // Plain difference: quantity 2 against 5 gives -3, so the smaller quantity sorts first.
    return firstItem.quantity - secondItem.quantity;
  }
}
