/*
 * Renders each staged order menu item as a row with its name and quantity, calories and an HTML
 * summary of its contents. Rows are reused through a StagingRowHolder kept in the view tag. Each
 * bind writes tags that StagingAreaActivity's handlers read back: the entity on the delete and
 * edit buttons and on the icons' parents, and the codes 101 and 100 on the left and right icons.
 * The list shown is the activity's stagedItems, so removals there appear after
 * notifyDataSetChanged.
 */
package com.bridabex.subway.buildmeal.catering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.util.List;

/**
 * Adapter class for the items of the catering staging area.
 */
final class StagingAreaAdapter extends ArrayAdapter
{
  // stored variables
  private List<OrderMenuItemEntity> items;
  private LayoutInflater            inflater = null;

  @Override public final int getPosition(final Object item)
  {
    OrderMenuItemEntity orderItem = (OrderMenuItemEntity) item;
    return items.indexOf(orderItem);
  }

  public StagingAreaAdapter(final StagingAreaActivity activity, final List<OrderMenuItemEntity> data)
  {
    super(activity, R.layout.menu_item_row, data);
    items = data;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override public final int getCount()
  {
    return items.size();
  }

  @Override public final Object getItem(final int position)
  {
    return items.get(position);
  }

  @Override public final long getItemId(final int position)
  {
    return position;
  }

  @Override public final View getView(final int position, final View convertView, final ViewGroup parent)
  {
    // a view holder is used to cache data for this row
    StagingRowHolder holder;

    // first, check if we can reuse an existing row view
    View rowView = convertView;
    if (rowView == null) {
      // inflate a new view and setup the view holder for future use
      rowView = inflater.inflate(R.layout.catering_staging_area_row, null);
      holder = createViewHolder(rowView);

      rowView.invalidate();
      rowView.setTag(holder);
    }
    // The item view is being recycled, retrieve the viewHolder
    else {
      holder = (StagingRowHolder) rowView.getTag();
      // A recycled view without a holder gets one built from its children, so binding below still
      // finds its views.
      if (holder == null) {
        // problem getting view holder, rebuild it
        holder = createViewHolder(rowView);
      }
    }

    OrderMenuItemEntity item = items.get(position);

    // quantityChangeAction decrements for 100 and increments for any other tag, so 101 on the left
    // icon acts as add.
    holder.leftIcon.setTag(Integer.valueOf(101));
    ((View) holder.leftIcon.getParent()).setTag(item);
    holder.rightIcon.setTag(Integer.valueOf(100));
    ((View) holder.rightIcon.getParent()).setTag(item);
    // Tags are rewritten on every bind because recycled rows may still carry a different entity.
    holder.deleteButton.setTag(item);
    holder.editButton.setTag(item);

    Logger.logVerbose(String.format("cell:%d, name: %s, quantity:%d",
        position,
        item.menuItem.displayName,
        item.quantity));

    String items;
    ItemSummary is = OrderHelper.getMenuItemSummary(item, SessionManager.getCurrentStore());
    // Quantities above 1 add an orange xN suffix through HTML and state calories per unit.
    // Example: quantity 3 with the default info reads "Name (x3)" and "N calories per sub".
    if (item.quantity > 1) {
      AttributedTextView nameLabel = holder.displayNameLabel;
      String displayName = item.menuItem.displayName;
      if (item.quantity > 1) {
        displayName += " (";
        displayName += String.format("<font color=\"#FF6600\" >%s</font>", String.format("x%d", item.quantity));
        displayName += ")";
      }

      nameLabel.setHtmlText(displayName);
      // The unit word comes from the static StagingAreaActivity.cateringInfo, which must be set
      // while rows are drawn.
      items = String.format(Localizer.translate("%d calories per %s", "%d calories per %s"), item.totalItemCalories, StagingAreaActivity.cateringInfo.singularName);
    } else {
      holder.displayNameLabel.setText(item.menuItem.displayName);
      items = String.format(Localizer.translate("%d calories", "%d calories"), item.totalItemCalories);
    }

    holder.caloriesLabel.setText(items);
    String cartItemText = OrderHelper.getCartItemText(is);
    holder.detailsLabel.setHtmlText(cartItemText);

    return rowView;
  }

  /** Extract views by id and cache in view holder */
  private static StagingRowHolder createViewHolder(final View v)
  {
    // Each id must exist in catering_staging_area_row; findViewById returns null otherwise and
    // getView would fail on that field.
    StagingRowHolder holder = new StagingRowHolder();
    holder.displayNameLabel = (AttributedTextView) v.findViewById(R.id.staging_area_table_cell_display_name_label);
    holder.detailsLabel = (AttributedTextView) v.findViewById(R.id.staging_area_table_cell_details_label);
    holder.caloriesLabel = (TextView) v.findViewById(R.id.staging_area_table_cell_calories_label);
    holder.leftIcon = (ImageView) v.findViewById(R.id.left);
    holder.rightIcon = (ImageView) v.findViewById(R.id.right);
    holder.deleteButton = (Button) v.findViewById(R.id.staging_area_delete_button);
    holder.editButton = (Button) v.findViewById(R.id.staging_area_edit_button);
    return holder;
  }
}
