/*
 * Orders menu items by column and then by position within a column. Positions are scaled by 100
 * and the difference is truncated to int, so differences below one hundredth count as equal.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;

import java.util.Comparator;

final class PriceCalculator$3 implements Comparator {
    PriceCalculator$3() {}

    @Override
    public int compare(Object obj, Object another) {
        OrderMenuItemEntity firstMenuItem  = (OrderMenuItemEntity) obj;
        OrderMenuItemEntity secondMenuItem = (OrderMenuItemEntity) another;
        MenuItemEntity menuItem1 = firstMenuItem.menuItem;
        MenuItemEntity menuItem2 = secondMenuItem.menuItem;
        int columnComparison = menuItem1.column - menuItem2.column;
        return  (columnComparison == 0) ?
                (int) ((menuItem1.position * 100.0) - (menuItem2.position * 100.0)) : columnComparison;
    }
}
