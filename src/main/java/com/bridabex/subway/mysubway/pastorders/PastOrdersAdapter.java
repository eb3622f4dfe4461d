/*
 * Feeds the past-orders ListView and always shows at least six rows, padding the order list with
 * null entries that render as blank placeholder rows. For each real order, getView lists its item
 * names, store, total, date and a status line. It also tags the warning and add-to-order buttons
 * with the OrderEntity so that the activity's click handlers can recover it. List-item clicks
 * themselves are disabled.
 */
package com.bridabex.subway.mysubway.pastorders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.UiHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PastOrdersAdapter extends BaseAdapter implements View.OnClickListener {
  private LayoutInflater inflater;
  private List<OrderEntity> orders;

  public PastOrdersAdapter(final Context context, final List<OrderEntity> objects) {
    this.orders = objects;
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.inflater = inflater;

    // Pads the list to six entries and modifies the list passed in. With two orders, indices 2 to
    // 5 get null and getCount returns 6; with eight orders, nothing is added.
    for (int i = this.orders.size(); i < 6; ++i) {
      objects.add(null);
    }
  }

  @Override
  public final int getCount() {
    return orders.size();
  }

  @Override
  public final Object getItem(final int position) {
    return orders.get(position);
  }

  @Override
  public final long getItemId(final int position) {
    return position;
  }

  @Override
  public final int getViewTypeCount() {
    return 2;
  }

  /**
   * Two view types keep recycled views apart. A convertView handed back for a null position was
   * inflated as a placeholder, and one handed back for an order was inflated as a full row.
   */
  @Override
  public final int getItemViewType(final int position) {
    final OrderEntity order = orders.get(position);
    if (order == null) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Whole rows never take clicks; only the buttons inside a row react.
   */
  @Override
  public final boolean isEnabled(final int position) {
    return false;
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    Logger.logVerbose("getView");
    View row = convertView;
    final OrderEntity order = orders.get(position);
    if (row == null) {
      if (order == null) {
        row = inflater.inflate(R.layout.favorites_listview_null_row, parent, false);
        return row;
      }
      row = inflater.inflate(R.layout.past_orders_listview_row, null);
    } else {
      if (order == null) {
        return row;
      }
    }

    final ProgressBar pb = (ProgressBar) row.findViewById(R.id.activityIndicator);
    // A view without the progress bar is not a full order row, so it is returned unfilled.
    if (pb == null) {
      return row;
    }

    pb.setVisibility(View.INVISIBLE);

    final LinearLayout orderItemsList = (LinearLayout) row.findViewById(R.id.llPastOrdersOrderItems);

    final List<String> itemNames = new ArrayList<String>();

    // An item's label is its displayName unless OrderHelper finds a single sandwich in it. In that
    // case the sandwich's name is used, with " - Meal" appended when the sandwich belongs to a
    // combo.
    for (final OrderItemEntity orderItem : order.orderItems) {
      String itemName = orderItem.displayName;
      final OrderMenuItemEntity singleSandwich = OrderHelper.getSingleSandwich(orderItem);
      if (singleSandwich != null) {
        itemName = OrderHelper.getOrderMenuItemName(singleSandwich);
        if (singleSandwich.orderCombo != null) {
          itemName += Localizer.translate(" - Meal", " - Meal");
        }
      }

      itemNames.add(itemName);
    }

    // Recycled rows still hold the previous order's item views, so these are cleared first.
    orderItemsList.removeAllViews();

    for (final String itemName : itemNames) {
      final TextView orderItemText = (TextView) inflater.inflate(R.layout.tv_pastorders_item_template, null);
      orderItemText.setText(itemName);
      // Inserting at index 0 reverses the order: items A, B, C display as C, B, A.
      orderItemsList.addView(orderItemText, 0);
    }

    final TextView storeNameLabel = (TextView) row.findViewById(R.id.tvPastOrdersStoreName);
    storeNameLabel.setText(order.store.name);

    final TextView priceLabel = (TextView) row.findViewById(R.id.tvPrice);
    priceLabel.setText(SessionManager.formatPrice(order.grandTotal));

    final TextView dateLabel = (TextView) row.findViewById(R.id.tvDate);
    // Falls back to the start time when no completion time is set.
    final Date date = order.completeTime == null ? order.startTime : order.completeTime;
    dateLabel.setText(UiHelper.formatRelativeDate(date));

    String orderNumberText = "";

    final TextView orderNumberLabel = (TextView) row.findViewById(R.id.tvPastOrdersOrderNumber);
    final Button warningButton = (Button) row.findViewById(R.id.warningIcon);
    // The tag is set even while the button is hidden, and showWarningAction casts it back to
    // OrderEntity.
    warningButton.setTag(order);
    warningButton.setVisibility(View.INVISIBLE);
    // Only INVALID_ORDER and CONNECTION_ERROR make the warning button visible. A status that
    // matches none of these branches leaves the order-number label blank.
    if (order.status.equals("CONFIRMED")) {
      orderNumberText =
          String.format(Localizer.translate("Order # %s", "Order # %s"), order.confirmationNumber);
      warningButton.setVisibility(View.INVISIBLE);
    } else if (order.status.equals("INVALID_ORDER")) {
      warningButton.setVisibility(View.VISIBLE);
      if (order.confirmationNumber != null && !order.confirmationNumber.equals("")) {
        orderNumberText =
            String.format(Localizer.translate("Order # %s", "Order # %s"), order.confirmationNumber);
      } else {
        orderNumberText =
            Localizer.translate("Problem with Order", "Problem with Order");
      }
    } else if (order.status.equals("CONNECTION_ERROR")) {
      warningButton.setVisibility(View.VISIBLE);
      orderNumberText = Localizer.translate("Unable to connect", "Unable to connect");
    } else if (order.status.equals("CONNECTING") || order.status.equals("REQUEST_ERROR")) {
      orderNumberText =
          Localizer.translate("Confirmation pending", "Confirmation pending");
    }
    orderNumberLabel.setText(orderNumberText);

    // add-to-order button
    final Button faveButton = (Button) row.findViewById(R.id.btnPastOrdersAddOrder);
    // onAddOrderClick reloads the full order from this tag's Z_PK and does nothing when the tag is
    // absent.
    faveButton.setTag(order);

    return row;
  }

  @Override
  public final void onClick(final View view) {
    Logger.logVerbose("Add to order");
  }
}
