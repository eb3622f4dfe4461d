/*
 * Holds static state shared by every instance and subclass: the current order, order item and menu
 * item, a pending-change flag, and a build-view callback.
 */
package com.bridabex.subway.baseclasses;

import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;

public class CartViewActivity extends SubwayActivity {

    public static OrderEntity currentOrder;
    public static OrderItemEntity currentOrderItem;
    public static OrderMenuItemEntity currentMenuItem;
    public static boolean pendingChange;
    public static BuildViewCallback buildViewCallback;

}
