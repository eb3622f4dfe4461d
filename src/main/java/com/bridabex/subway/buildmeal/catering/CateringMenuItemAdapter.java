package com.bridabex.subway.buildmeal.catering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.baseclasses.CartViewActivity;
import com.bridabex.subway.buildmeal.BuildMealNavigator;
import com.bridabex.subway.buildmeal.MenuItemRowHolder;
import com.bridabex.subway.buildmeal.MenuItemTableActivity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.utility.OrderHelper;

import java.util.List;

/**
 * This adapter controls the list of menu items for the catering menu item view.
 */
final class CateringMenuItemAdapter extends ArrayAdapter
{
  // stored variables
  private List<CateringMenuItem>   items;
  private LayoutInflater           inflater       = null;
  private CateringMenuItemActivity activity;

  /**
   * Looks the item up in this adapter's list by equals and returns -1 when it is absent.
   */
  @Override public final int getPosition(final Object item)
  {
    CateringMenuItem cateringItem = (CateringMenuItem) item;
    return items.indexOf(cateringItem);
  }

  public CateringMenuItemAdapter(final CateringMenuItemActivity activity,
      final List<CateringMenuItem> data)
  {
    super(activity, R.layout.menu_item_row, data);

    this.activity = activity;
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
    MenuItemRowHolder holder;

    // first, check if we can reuse an existing row view
    View rowView = convertView;
    // Rows are recycled, so every view state below is set on each bind, not only on inflation.
    if (rowView == null) {
      // inflate a new view and setup the view holder for future use
      rowView = inflater.inflate(R.layout.menu_item_row, null);
      holder = MenuItemTableActivity.createViewHolder(rowView);

      rowView.invalidate();
      rowView.setTag(holder);
    }
    // The item view is being recycled, retrieve the viewHolder
    else {
      holder = (MenuItemRowHolder) rowView.getTag();
      if (holder == null) {
        // problem getting view holder, rebuild it
        holder = MenuItemTableActivity.createViewHolder(rowView);
      }
    }

    // bind buttons with callbacks
    holder.sizeLayout1.setTag(Integer.valueOf(10));
    // Size layouts carry tags 10, 11 and 12; the loop below takes them from the holder.
    holder.sizeLayout2.setTag(Integer.valueOf(11));
    holder.sizeLayout3.setTag(Integer.valueOf(12));
    // Buttons tagged 1 and price labels tagged 2 are looked up inside their size layout with
    // findViewWithTag, which returns the first match.
    holder.sizeButton1.setTag(Integer.valueOf(1));
    holder.sizeButton2.setTag(Integer.valueOf(1));
    holder.sizeButton3.setTag(Integer.valueOf(1));

    holder.priceLabel1.setTag(Integer.valueOf(2));
    holder.priceLabel2.setTag(Integer.valueOf(2));
    holder.priceLabel3.setTag(Integer.valueOf(2));

    // tag and hide the extra views
    holder.extraView1.setTag(Integer.valueOf(3));
    holder.extraView2.setTag(Integer.valueOf(3));
    holder.extraView3.setTag(Integer.valueOf(3));
    // Extra views are hidden on every bind, because a recycled row may have shown them.
    holder.extraView1.setVisibility(View.GONE);
    holder.extraView2.setVisibility(View.GONE);
    holder.extraView3.setVisibility(View.GONE);

    // Click handlers read the item from cellLayout and the row position from the size layouts'
    // parent.
    CateringMenuItem cateringItem = items.get(position);
    MenuItemEntity item = cateringItem.menuItem;
    // bind item to row and row to position
    holder.cellLayout.setTag(cateringItem);
    ((View) holder.sizeLayout1.getParent()).setTag(Integer.valueOf(position));

    // bind data to the view elements
    String imageName = OrderHelper.getImageName(item);
    SubwayApplication.loadImage(holder.imageView, imageName);

    // Set the display name
    holder.nameLabel.setText(item.displayName);

    // bind description
    holder.descriptionLabel.setText(item.desc);
    holder.descriptionLabel.setLines(6);

    // bind sizes
    List<MenuItemVariantEntity> variants = cateringItem.variants;
    // At most three sizes are shown; variants past the third are not displayed, and unused slots
    // are set to GONE.
    for (int j = 0; j < 3; j++) {
      // get the view for display, set the visibility and continue if no data
      // The slot is taken from the holder, since the row container's position tag may equal it.
      View v = j == 0 ? holder.sizeLayout1 : (j == 1 ? holder.sizeLayout2 : holder.sizeLayout3);
      if (j < variants.size()) {
        MenuItemVariantEntity variant = variants.get(j);
        v.setVisibility(View.VISIBLE);
        Button b = (Button) v.findViewWithTag(1);
        TextView t = (TextView) v.findViewWithTag(2);
        BuildMealNavigator.bindRoundButton(b, variant.menuVariant.buttonLabel, false);

        String price;
        // Variants flagged "$priceVaries" show "Varies". The others are priced for
        // CartViewActivity.currentOrder's store, which must be set.
        if (variant.flags.contains("$priceVaries")) {
          price = "Varies";
        } else {
          price = SessionManager.formatPrice(OrderHelper.getVariantPrice(item, variant, CartViewActivity.currentOrder.store));
        }

        t.setText(price);
      } else {
        v.setVisibility(View.GONE);
      }
    }

    return rowView;
  }
}
