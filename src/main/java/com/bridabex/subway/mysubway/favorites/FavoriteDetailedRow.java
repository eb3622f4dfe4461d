/*
 * Fills and toggles a favorites list row for orders that are not a single sandwich or platter,
 * showing one line per item summary plus a grid of the order's menu items. The constructor
 * computes the summaries for the current store once. populate then builds the detail lines and the
 * grid. The expand, collapse, price and calorie methods only change visibility or rewrite text on
 * the views populate created. Detail line i is matched to summary i, so the children of the
 * detailed-content layout must stay in the order populate added them.
 */
package com.bridabex.subway.mysubway.favorites;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.dao.MenuEntityDao;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.myorder.OrderItemGridAdapter;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.OrderDetailValue;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.util.List;

public final class FavoriteDetailedRow extends FavoriteItemBase {

    LayoutInflater inflater = null;
    /**
     * Computed once at construction against the store that is current at that moment; populate and
     * the price and calorie switches index into it.
     */
    List<ItemSummary> details;

    /**
     * Used to show a detailed list of ItemSummary objects that represent the favorite
     *
     * @param a            The Activity context
     * @param favoritesAdapter The Adapter that owns the row
     * @param holder       The views of the row
     */
    FavoriteDetailedRow(final Activity a, final FavoritesAdapter favoritesAdapter,
    		FavoriteViewHolder holder) {
        views = holder;
        activity = a;
        adapter = favoritesAdapter;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        orderItem = holder.favorite.orderItem;
        details = OrderHelper.getOrderItemSummaries(orderItem, SessionManager.getCurrentStore());
    }

    @Override
    public final void populate() {
        OrderItemEntity order = this.favorite.orderItem;
        FavoriteViewHolder holder = this.views;

        MenuEntityDao dao = new MenuEntityDao();
        // The title comes from the menu of the first order menu item's category, so at least one
        // menu item is required; the adapter builds this row only when the list is non-empty.
        MenuEntity menu = dao.fetchAssociatedMenu(order.orderMenuItems.get( 0 ).menuItem.category);
        holder.nameText.setText(menu.title);

        LinearLayout linearLayout = holder.detailedContent;

        // Create the Order Details from the order
        for(ItemSummary summary:details) {
        	OrderDetailValue value = summary.baseValue;

	        // Each summary becomes one inflated detail line, appended in order, showing its label
	        // and then its price or its calories according to showPrices.
	        RelativeLayout detail = (RelativeLayout) inflater.inflate(R.layout.favorites_detail_item, null);
	        TextView detailText = (TextView)detail.findViewById(R.id.tvFavoritesDetailsDetail);
	        TextView priceText = (TextView)detail.findViewById(R.id.tvFavoritesDetailsPrice);
	        detailText.setText(value.label);

	        if (this.favorite.showPrices) {
	            priceText.setText(formatPrice(summary.totalPrice));
	        } else {
	            // Calorie text goes through Html.fromHtml, so the output of formatCalories is read
	            // as markup; prices here are set as plain text.
	            priceText.setText(Html.fromHtml(formatCalories(summary.totalCalories)));
	        }
	        linearLayout.addView(detail);
        }

        RelativeLayout mealImage = holder.wrappedLayout;
        OrderItemEntity item = holder.favorite.orderItem;
        boolean useBag = OrderHelper.isDrinkOrder(item);
        GridView menuGrid = (GridView) inflater.inflate(R.layout.favorites_menu_grid, null);
        int columnCount;
        // Drink orders get five grid columns and others get four; the same count drives both the
        // grid's column setting and the height helper.
        if (useBag) {
            columnCount = 5;
        } else {
            columnCount = 4;
        }
        List<OrderMenuItemEntity> menuItems = Utilities.getInstance().getOrderMenuItems(item);
        OrderItemGridAdapter adapter = new OrderItemGridAdapter(this.activity, menuItems, columnCount);
        menuGrid.setNumColumns(columnCount);
        menuGrid.setAdapter(adapter);
        mealImage.addView(menuGrid);
        Utilities.getInstance().setGridViewHeight(menuGrid, columnCount);

        holder.mealItemsLayout.setVisibility(View.GONE);
        holder.instructionsLayout.setVisibility(View.GONE);

        // The compact value always starts as the total price here, whatever showPrices says;
        // showCollapsedViews later chooses between price and calories.
        this.mainValueView.setText(Html.fromHtml(formatPrice(this.orderItem.totalPrice)));
    }

    @Override
    final void showExpandedViews() {
        RelativeLayout mealImage = this.views.wrappedLayout;
        LinearLayout detailedContent = this.views.detailedContent;
        View divider = this.views.totalDivider;
        TextView total = this.views.subValueText;

        mealImage.setVisibility(View.VISIBLE);
        detailedContent.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        total.setVisibility(View.VISIBLE);

        // While expanded, the total appears in the detail block, so the compact value is hidden
        // but still keeps its space.
        this.mainValueView.setVisibility(View.INVISIBLE);
    }

    @Override
    final void showCollapsedViews() {
        RelativeLayout mealImage = this.views.wrappedLayout;
        LinearLayout detailedContent = this.views.detailedContent;
        View divider = this.views.totalDivider;
        TextView total = this.views.subValueText;

        mealImage.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        total.setVisibility(View.GONE);
        detailedContent.setVisibility(View.GONE);

        // Collapsing derives the compact value again from showPrices, so a price or calorie switch
        // made while expanded carries over.
        if ( this.favorite.showPrices ) {
            this.mainValueView.setText(Html.fromHtml(formatPrice(this.orderItem.totalPrice)));
        } else {
            this.mainValueView.setText(Html.fromHtml(formatCalories(this.orderItem.totalCalories)));
        }

        this.mainValueView.setVisibility(View.VISIBLE);
    }

    @Override
    final void showCaloriesDetails() {
        Logger.logVerbose("Show calories");
        this.mainValueView.setText(Html.fromHtml(formatCalories(orderItem.totalCalories)));
        // Child i is paired with details.get(i); a child that is not a RelativeLayout is skipped
        // but still uses up an index.
        for(int i = 0; i < this.views.detailedContent.getChildCount(); i++) {
        	View layout = this.views.detailedContent.getChildAt(i);
            if (layout instanceof RelativeLayout) {
            	TextView priceView = (TextView)layout.findViewById(R.id.tvFavoritesDetailsPrice);
                priceView.setText(Html.fromHtml(formatCalories(details.get(i).totalCalories)));
            }
        }
    }

    @Override
    final void showPriceDetails() {
        Logger.logVerbose("Show Prices");
        this.mainValueView.setText(Html.fromHtml(formatPrice(orderItem.totalPrice)));
        for(int i = 0; i < this.views.detailedContent.getChildCount(); i++) {
        	View layout = this.views.detailedContent.getChildAt(i);
            if (layout instanceof RelativeLayout) {
            	TextView priceView = (TextView)layout.findViewById(R.id.tvFavoritesDetailsPrice);
                priceView.setText(formatPrice(details.get(i).totalPrice));
            }
        }

    }
}
