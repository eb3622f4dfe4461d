/*
 * Draws and switches the detail part of one favorite row for an item that may have extras and a
 * meal (combo). After the base class's bindFavorite sets the favorite, it calls populate, which
 * takes the first item summary for the current store and writes the description. populate then
 * inflates one row per extra and, through the private collapse helper, one row per combo item plus
 * the side, drink and cup images. Each inflated price view is tagged with its OrderDetailValue, so
 * showCaloriesDetails and showPriceDetails can rewrite the same rows in place. The hasExtras and
 * hasMealItems flags, set while populating, decide which panels those methods and
 * showExpandedViews touch.
 */
package com.bridabex.subway.mysubway.favorites;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.OrderDetailValue;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.utility.ItemDescriptionFormatter;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.UiHelper;

import java.util.List;

public final class FavoriteDetailItem extends FavoriteItemBase {
   /**
    * First summary of the favorite's order item, assigned inside populate; collapse and both
    * detail methods read it, and they only reach it once a hasExtras or hasMealItems flag has been
    * set.
    */
   private ItemSummary detail;
   private OrderItemEntity orderItem2;
   /**
    * Becomes true once populate has appended at least one extra row. Until then it stays false, so
    * showPriceDetails and showCaloriesDetails skip the extras panel when bindFavorite calls them
    * before populate.
    */
   private boolean hasExtras = false;
   /**
    * Set in collapse from whether the summary has any combo items; it is false before populate has
    * run.
    */
   private boolean hasMealItems = false;

   /**
    * Only stores the collaborators; favorite stays null until bindFavorite copies it from the view
    * holder, so populate and the detail methods depend on that call.
    */
   FavoriteDetailItem(Activity activity, FavoritesAdapter adapter, FavoriteViewHolder viewHolder) {
      this.views = viewHolder;
      this.activity = activity;
      this.adapter = adapter;
   }

   /**
    * A private helper with no link to the base class's private expand. It rebinds the quantity
    * view from the first order menu item, passing the negation of favorite.showPrices, so that
    * view follows the current price/calorie mode. populate and both detail methods call it again
    * for that reason.
    */
   private void expand() {
      UiHelper.bindQuantity(this.favorite.orderItem.orderMenuItems.get(0), views.orderItemView, false, !this.favorite.showPrices, this.priceFormat);
      TextView quantityTextView = (TextView)views.orderItemView.findViewById(R.id.order_text_quantity);
      TextView quantityValueTextView = (TextView)views.orderItemView.findViewById(R.id.order_text_quantity_value);
      // Both quantity labels are made unclickable after binding, so taps on them do nothing in
      // this row.
      quantityTextView.setClickable(false);
      quantityValueTextView.setClickable(false);
   }

   @Override
   public final void showExpandedViews() {
      TextView mealNameTextView = views.descriptionText;
      RelativeLayout wrappedLayout = views.wrappedLayout;
      View hubView = views.hubView;
      TextView calTextView = views.subValueText;
      // Expanded mode allows up to 100 lines so the full description fits; showCollapsedViews cuts
      // it back to one line.
      mealNameTextView.setMaxLines(100);
      mealNameTextView.setVisibility(View.VISIBLE);
      wrappedLayout.setVisibility(View.VISIBLE);
      hubView.setVisibility(View.VISIBLE);
      calTextView.setVisibility(View.VISIBLE);
      // The main value uses the regular face when expanded and the bold face when collapsed.
      this.mainValueView.setTypeface(SubwayApplication.getRegularTypeface());
      views.orderItemView.setVisibility(View.VISIBLE);
      if (this.hasExtras)
         views.extrasLayout.setVisibility(View.VISIBLE);
      // noMealView appears only when there are no combo items; showCollapsedViews hides all three
      // panels again.
      if (this.hasMealItems)
         views.mealItemsLayout.setVisibility(View.VISIBLE);
      else {
         views.noMealView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public final void showCollapsedViews() {
      TextView mealNameTextView = views.descriptionText;
      RelativeLayout wrappedLayout = views.wrappedLayout;
      View hubView = views.hubView;
      TextView calTextView = views.subValueText;

      // footerView is hidden here, and showExpandedViews does not set it visible.
      views.footerView.setVisibility(View.GONE);
      mealNameTextView.setVisibility(View.VISIBLE);
      mealNameTextView.setMaxLines(1);
      wrappedLayout.setVisibility(View.GONE);
      hubView.setVisibility(View.GONE);
      calTextView.setVisibility(View.GONE);
      this.mainValueView.setTypeface(SubwayApplication.getBoldTypeface());
      views.extrasLayout.setVisibility(View.GONE);
      views.mealItemsLayout.setVisibility(View.GONE);
      views.noMealView.setVisibility(View.GONE);
      views.orderItemView.setVisibility(View.GONE);
   }
   
   @Override
   public final void populate() {
      this.orderItem2 = this.favorite.orderItem;
      /*** Initialize expanded layout ***/
      this.expand();
      /*** Initialize collapsed layout ***/
      //Set meal description
      TextView mealNameTextView = views.descriptionText;
      // getCartItemText returns HTML, hence fromHtml; the summary is kept in detail for collapse
      // and the detail methods.
      mealNameTextView.setText(Html.fromHtml(OrderHelper.getCartItemText(this.detail = OrderHelper.getOrderItemSummaries(this.orderItem2, SessionManager.getCurrentStore()).get(0))));
      
      //Set primary option name and image
      TextView primaryOptionTextView = views.nameText;
      // Replaces the order item name that bindFavorite put into nameText with the base value's
      // label.
      primaryOptionTextView.setText(this.detail.baseValue.label);
      
      SubwayApplication.loadImage((ImageView)views.wrappedLayout.findViewById(R.id.ivFavoritesWrappedSubImage), OrderHelper.getWrappedImageName(this.orderItem2.orderMenuItems.get(0)));

      LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      LinearLayout extrasLayout = views.extrasLayout;
      // Rows are appended to whatever extrasLayout already holds; each extra gets one inflated
      // favorites_detail_item.
      for (OrderDetailValue orderDetailValue : this.detail.extras) {
         RelativeLayout detailsItem = (RelativeLayout)inflater.inflate(R.layout.favorites_detail_item, null);
         TextView detailTextView = (TextView)detailsItem.findViewById(R.id.tvFavoritesDetailsDetail);
         TextView priceTextView = (TextView)detailsItem.findViewById(R.id.tvFavoritesDetailsPrice);
         detailTextView.setText(Html.fromHtml(ItemDescriptionFormatter.formatItemDescription("", orderDetailValue)));
         // Rows start out as price text, e.g. a value of 0.5 shows as $0.50, until a detail method
         // rewrites them.
         priceTextView.setText("$" + this.priceFormat.format(orderDetailValue.value));
         // The detail methods read this tag back to find which extra this row shows.
         priceTextView.setTag(orderDetailValue);
         extrasLayout.addView(detailsItem);
         this.hasExtras = true;
      }
      // Builds the meal panel and images; it changes visibility only when there are no combo
      // items.
      collapse();
   }

   private void collapse() {
	   this.hasMealItems = this.detail.comboItems.size() > 0;
      if (this.hasMealItems) {
         LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         LinearLayout mealItemsLayout = views.mealItemsLayout;
         // The meal price view already sits inside mealItemsLayout. The detail methods assume
         // exactly one child precedes the inflated rows and map child i to comboItems[i - 1].
         TextView mealPriceTextView = (TextView)views.mealItemsLayout.findViewById(R.id.tvFavoritesMealPrice);
         mealPriceTextView.setText(this.formatPrice(this.detail.comboValue.value));
         
         for (OrderDetailValue mealDetail : this.detail.comboItems) {
            RelativeLayout detailsItem = (RelativeLayout)inflater.inflate(R.layout.favorites_detail_item, null);
            TextView detailTextView = (TextView)detailsItem.findViewById(R.id.tvFavoritesDetailsDetail);
            TextView priceTextView = (TextView)detailsItem.findViewById(R.id.tvFavoritesDetailsPrice);
            priceTextView.setTag(mealDetail);
            
            detailTextView.setText(Html.fromHtml(ItemDescriptionFormatter.formatItemDescription("", mealDetail)));         
            
            priceTextView.setText(this.formatPrice(mealDetail.value));
            priceTextView.setTag(mealDetail);
            
        	mealItemsLayout.addView(detailsItem);
         }
         
         RelativeLayout wrappedLayout = views.wrappedLayout;
         // Same entity as orderItem2, since bindFavorite copies favorite from the view holder.
         OrderItemEntity item = views.favorite.orderItem;
         
         LayoutInflater inflater1 = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // A fresh image container is inflated and added to wrappedLayout on each call.
         ViewGroup mealImageContainerLayout = (ViewGroup)inflater1.inflate(R.layout.favorites_meal_image, null);
         ImageView chipView = (ImageView)mealImageContainerLayout.findViewById(R.id.ivFavoritesMealChips);
         ImageView drinkView = (ImageView)mealImageContainerLayout.findViewById(R.id.ivFavoritesMealDrink);
         ImageView capView = (ImageView)mealImageContainerLayout.findViewById(R.id.ivFavoritesMealCupCap);
         ImageView wrappedView = (ImageView)mealImageContainerLayout.findViewById(R.id.ivFavoritesMealWrapped);

         String wrappedImageName = OrderHelper.getWrappedImageName(item.orderMenuItems.get(0));
         SubwayApplication.loadImage(wrappedView, wrappedImageName);

         // The side is taken from index 0 and the drink from index 1, so the combo needs at least
         // two menu items, or get(1) throws IndexOutOfBoundsException.
         List<OrderMenuItemEntity> comboOrderMenuItems = item.orderMenuItems.get(0).orderCombo.comboOrderMenuItems;
         OrderMenuItemEntity sideItem = comboOrderMenuItems.get(0);
         OrderMenuItemEntity drinkItem = comboOrderMenuItems.get(1);
         String sideImageName = OrderHelper.getImageName(sideItem.menuItem);
         String drinkImageName = OrderHelper.getImageName(drinkItem.menuItem);

         SubwayApplication.loadImage(chipView, sideImageName);
         SubwayApplication.loadImage(drinkView, drinkImageName);
         // A cap overlay is loaded only for a Fountain drink with exactly one food item. Other
         // drinks hide the cap with INVISIBLE, which keeps its space in the layout. A Fountain
         // drink with zero or several food items leaves capView as inflated.
         if (drinkItem.menuItem.category2.equals("Fountain")) {
             if (drinkItem.orderFoodItems != null && drinkItem.orderFoodItems.size() == 1)
                 SubwayApplication.loadImage(capView, drinkItem.orderFoodItems.get(0).foodItem.overlayImage, true);
         } else {
        	 capView.setVisibility(View.INVISIBLE);
         }
         
         wrappedLayout.addView(mealImageContainerLayout);
      } else {
         // With no meal, the meal panel and instructions are hidden. When the order has
         // instructions, the base expand still shows the instructions, because bindFavorite calls
         // it after populate.
         views.mealItemsLayout.setVisibility(View.GONE);
         views.instructionsLayout.setVisibility(View.GONE);
      }
   }

   @Override
   final void showCaloriesDetails() {
      this.expand();
      if (this.hasExtras) {
         Logger.logVerbose("Show extra calories");
         ViewGroup extrasPanel = views.extrasLayout;
         // Only RelativeLayout children are rewritten, each from its populate tag; a quantity of
         // 120 becomes a green "120 cal".
         for (int itemIndex =0; itemIndex < extrasPanel.getChildCount(); itemIndex++) {
            View view = extrasPanel.getChildAt(itemIndex);
            if (view instanceof RelativeLayout) {
               TextView priceTextView = (TextView)view.findViewById(R.id.tvFavoritesDetailsPrice);
               OrderDetailValue detailItem = (OrderDetailValue)priceTextView.getTag();
               priceTextView.setText(Html.fromHtml(FavoriteItemBase.formatCalories(detailItem.quantity)));
            }
         }
      }
      if (this.hasMealItems) {
         Logger.logVerbose("Show meal calories");
         ViewGroup mealItemsPanel = views.mealItemsLayout;
         for (int itemIndex = 0; itemIndex < mealItemsPanel.getChildCount(); itemIndex++) {
            View view = mealItemsPanel.getChildAt(itemIndex);
            // With comboItems [side, drink], child 1 shows comboItems[0] and child 2 shows
            // comboItems[1]; child 0 is never read.
            if (view instanceof RelativeLayout && itemIndex > 0) {
               TextView priceTextView = (TextView)view.findViewById(R.id.tvFavoritesDetailsPrice);
               //Subtract 1 because the first child is skipped
               OrderDetailValue detailItem = this.detail.comboItems.get(itemIndex - 1);
               priceTextView.setText(Html.fromHtml(FavoriteItemBase.formatCalories(detailItem.quantity)));
            }
         }
         // In calorie mode the meal total is blanked rather than showing calories.
         views.mealTotalText.setText("");
      }
   }

   @Override
   final void showPriceDetails() {
      this.expand();
      if (this.hasExtras) {
         Logger.logVerbose("Show extra prices");
         ViewGroup extrasPanel = views.extrasLayout;
         for (int itemIndex =0; itemIndex < extrasPanel.getChildCount(); itemIndex++) {
            View view = extrasPanel.getChildAt(itemIndex);
            if (view instanceof RelativeLayout) {
               TextView priceTextView = (TextView)view.findViewById(R.id.tvFavoritesDetailsPrice);
               OrderDetailValue detailItem = (OrderDetailValue)priceTextView.getTag();
               priceTextView.setText("$" + this.priceFormat.format(detailItem.value));
            }
         }
      }      
      // Meal rows and the meal total are rewritten by the private showPrices below.
      if (this.hasMealItems)
         showPrices();
   }

   /**
    * Private and separate from the base class's private showPrices of the same name; only
    * showPriceDetails calls it.
    */
   private void showPrices() {
      Logger.logVerbose("Show meal prices");
      ViewGroup mealItemsPanel = views.mealItemsLayout;
      for (int itemIndex = 0; itemIndex < mealItemsPanel.getChildCount(); itemIndex++) {
         View view = mealItemsPanel.getChildAt(itemIndex);
         if (view instanceof RelativeLayout && itemIndex > 0) {
            TextView priceTextView = (TextView)view.findViewById(R.id.tvFavoritesDetailsPrice);
            //Subtract 1 because the first child is skipped
            OrderDetailValue detailItem = this.detail.comboItems.get(itemIndex - 1);
            priceTextView.setText("$" + this.priceFormat.format(detailItem.value));
         }
      }
      // The total is the combo value, e.g. 4.5 shows as $4.50; calorie mode blanks this same text.
      views.mealTotalText.setText("$" + this.priceFormat.format(this.detail.comboValue.value));
   }
}
