/*
 * Mutable display state for one favorite order; a new item starts collapsed, with details visible
 * and prices rather than calories shown.
 */
package com.bridabex.subway.mysubway.favorites;

import com.bridabex.subway.entities.OrderItemEntity;

public final class FavoriteItem
{
    public boolean expanded;
    public boolean detailsVisible;
    public boolean showPrices;
    public OrderItemEntity orderItem;

    public FavoriteItem(final OrderItemEntity order) {
        orderItem = order;
        expanded = false;
        detailsVisible = true;
        showPrices = true;
    }
}
