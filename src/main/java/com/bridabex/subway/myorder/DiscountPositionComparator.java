/*
 * Sorts discount entries by ascending position, so lower position numbers come first.
 */
package com.bridabex.subway.myorder;

import com.bridabex.subway.entities.OrderDiscountEntity;

import java.util.Comparator;

final class DiscountPositionComparator implements Comparator {
    final OrderViewActivity orderView;

    DiscountPositionComparator(final OrderViewActivity _orderview) {
        orderView = _orderview;
    }

    @Override
    public final int compare(final Object lhs, final Object rhs) {
        final OrderDiscountEntity a = (OrderDiscountEntity) lhs;
        final OrderDiscountEntity b = (OrderDiscountEntity) rhs;
        // Subtraction gives the sign: positions 2 and 5 give -3, so 2 sorts first, and equal
        // positions give 0.
        return a.position - b.position;
    }
}
