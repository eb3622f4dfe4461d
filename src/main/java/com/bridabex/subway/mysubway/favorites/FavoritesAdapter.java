/*
 * Supplies rows for the favorites list and pads it with nulls so it always has at least seven
 * entries. Each getView call inflates a fresh row: either a full row whose views are gathered into
 * a FavoriteViewHolder, or a placeholder row for null items. Full rows show a delete or an add
 * button according to the shared edit mode. Filling is then delegated to a FavoriteDetailItem for
 * single sandwiches or platters, or to a FavoriteDetailedRow otherwise. Removing an item refreshes
 * the list and asks the activity to recompute Edit button visibility.
 */
package com.bridabex.subway.mysubway.favorites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.mysubway.MySubwayActivity;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.util.List;

public final class FavoritesAdapter extends BaseAdapter {

    final FavoritesActivity activity;
    private List<FavoriteItem> favoriteItems;
    private LayoutInflater inflater;
    private FavoritesActivity favoritesActivity;

    /**
     * Both parameters are FavoritesActivity instances, and FavoritesActivity passes itself for
     * each.
     */
    public FavoritesAdapter(final FavoritesActivity a, final FavoritesActivity context,
            final List<FavoriteItem> items) {

        activity = a;
        favoriteItems = items;
        inflater = LayoutInflater.from(context);
        favoritesActivity = context;
        // Pads the caller's own list in place: 3 favorites get 4 nulls appended for a count of 7,
        // while 9 favorites get none.
        for (int i = favoriteItems.size(); i<7; i++) {
            favoriteItems.add(null);
        }
    }

    public int getCount() {
        return favoriteItems.size();
    }

    public Object getItem(final int position) {
        // Returns the position rather than the FavoriteItem.
        return position;
    }

    public void removeItem(FavoriteItem item)
    {
        // Null padding stays, so removing one of 3 favorites from a padded list of 7 leaves 6
        // entries; updateEditVisibility ignores the nulls.
        favoriteItems.remove(item);
        notifyDataSetChanged();
        activity.updateEditVisibility(favoriteItems);
    }

    public long getItemId(final int position) {
        return position;
    }

    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the list offers no row selection; all interaction
        // goes through the buttons inside each row.
        return false;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {

        View row;
        FavoriteViewHolder holder = null;
        Logger.logVerbose("getView");
        FavoriteItem favoriteItem = favoriteItems.get(position);
        OrderItemEntity orderItem;

        // Only a non-null item with at least one menu item gets the full row and a holder;
        // anything else gets the placeholder layout, which has no tag.
        if (favoriteItem != null && favoriteItem.orderItem.orderMenuItems.size() != 0) {
            row = inflater.inflate(R.layout.favorites_listview_row, parent, false);
            holder = new FavoriteViewHolder(this);
            holder.favorite = favoriteItem;
            holder.expandIcon = (ImageView) row.findViewById(R.id.ivFavoritesDiscloseRightImage);
            holder.deleteButton = (Button) row.findViewById(R.id.btnFavoritesDeleteFavorite);
            holder.addOrderButton = (Button) row.findViewById(R.id.btnFavoritesAddOrder);
            holder.instructionsLayout = (LinearLayout) row.findViewById(R.id.llFavoritesInstructions);
            holder.instructionsText = (TextView) row.findViewById(R.id.tvFavoritesInstructions);
            holder.descriptionText = (TextView) row.findViewById(R.id.tvFavoritesOrderDescription);
            holder.nameText = (TextView) row.findViewById(R.id.tvFavoritesOrderName);
            holder.mainValueText = (TextView) row.findViewById(R.id.tvFavoritesPrice);
            holder.subValueText = (TextView) row.findViewById(R.id.tvFavoritesTotal);
            holder.wrappedLayout = (RelativeLayout) row.findViewById(R.id.rlFavoritesMealImage);
            holder.totalDivider = row.findViewById(R.id.vFavoritesTotalDivider);
            holder.extrasLayout = (LinearLayout) row.findViewById(R.id.llFavoritesExtrasContent);
            holder.mealItemsLayout = (LinearLayout) row.findViewById(R.id.llFavoritesMealContent);
            holder.wrappedSubImage = row.findViewById(R.id.ivFavoritesWrappedSubImage);
            holder.detailedContent = (LinearLayout) row.findViewById(R.id.llFavoritesDetailedContent);
            holder.mealTotalText = (TextView) row.findViewById(R.id.tvFavoritesMealPrice);
            holder.orderItemView = row.findViewById(R.id.order_quantity_layout);
            holder.hubView = row.findViewById(R.id.vFavoritesHub);
            holder.noMealView = row.findViewById(R.id.vFavoritesNoMeal);
            holder.footerView = row.findViewById(R.id.vFavoritesFooter);
            row.setTag(holder);
        } else {
            row = inflater.inflate(R.layout.favorites_listview_null_row, parent, false);
        }

        // For the placeholder layout this yields null, which is why null items return right after.
        holder = (FavoriteViewHolder) row.getTag();

        if (favoriteItem == null)
        {
            return row;
        }

        orderItem = favoriteItem.orderItem;

        // The static flag is read at bind time, so calling notifyDataSetChanged after a toggle
        // swaps the add and delete buttons.
        if (MySubwayActivity.editMode) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.addOrderButton.setVisibility(View.GONE);
        }
        else {
            holder.addOrderButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        FavoriteItemBase favorite;
        // Single sandwiches and platters also show the quantity controls.
        if (OrderHelper.hasSingleSandwich(orderItem) || OrderHelper.hasSinglePlatter(orderItem)) {
        	holder.orderItemView.setVisibility(View.VISIBLE);
        	favorite = new FavoriteDetailItem(this.favoritesActivity, this, holder);
        } else {
        	holder.orderItemView.setVisibility(View.GONE);
        	favorite = new FavoriteDetailedRow(this.favoritesActivity, this, holder);
        }
        favorite.bindFavorite();

        return row;
    }



}
