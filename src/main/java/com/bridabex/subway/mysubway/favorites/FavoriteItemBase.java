/*
 * Shared behavior for one favorites row: binding, expanding and collapsing, switching between
 * prices and calories, deleting the favorite and adding it to the current order. bindFavorite
 * makes this object the click listener on the row's controls, shows prices or calories, calls the
 * subclass's populate, and then applies the stored expanded state. The expanded and showPrices
 * flags live on the FavoriteItem, and each switch ends in one of the abstract hooks so the
 * subclass redraws its own detail rows. Delete and add-to-order continue in Handlers passed to
 * AccountSync and OrderConflictChecker.
 */
package com.bridabex.subway.mysubway.favorites;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.ConflictResult;
import com.bridabex.subway.buildmeal.OrderConflictChecker;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.myorder.OrderGroupActivity;
import com.bridabex.subway.myorder.OrderViewActivity;
import com.bridabex.subway.ordering.ItemSummary;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.service.OrderValidator;
import com.bridabex.subway.sync.AccountSync;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.OrderInventory;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * One instance listens to every click target in its row; onClick tells them apart by view id.
 */
public abstract class FavoriteItemBase implements View.OnClickListener {
	protected Activity activity;
	protected FavoriteViewHolder views = null;
	protected FavoriteItem favorite = null;
	protected FavoritesAdapter adapter;
    protected OrderItemEntity orderItem = null;
    /**
     * Always two decimals: 3 formats as 3.00 and 2.5 as 2.50; formatPrice and subclasses use it.
     */
    protected DecimalFormat priceFormat = new DecimalFormat("0.00");
    /**
     * First order item summary for the current store, set in bindFavorite; the expanded main value
     * and the sub value read it.
     */
    private ItemSummary summary;
	protected TextView mainValueView;
	protected TextView subValueView;

	/**
	 * Called by bindFavorite after the first price/calorie display and before the expanded or
	 * collapsed state is applied.
	 */
	abstract void populate();
	abstract void showExpandedViews();
	abstract void showCollapsedViews();
	/**
	 * Called at the end of showCalories and showPrices so the subclass rewrites its detail rows
	 * for the new mode.
	 */
	abstract void showCaloriesDetails();
	abstract void showPriceDetails();
	
	public final void bindFavorite() {
	    // Binding is skipped entirely if the constructor-set collaborators are missing.
	    if (this.activity == null || this.adapter == null || this.views == null)
	    	return;

        this.favorite = this.views.favorite;
        this.orderItem = this.favorite.orderItem;
        // get(0) needs the summary list to hold at least one entry for the current store.
        this.summary = OrderHelper.getOrderItemSummaries(this.orderItem, SessionManager.getCurrentStore()).get(0);
	    ImageView expandIconImageView = this.views.expandIcon;
	    // The expand icon, main value and sub value all route back to this object's onClick.
	    expandIconImageView.setTag(this.favorite);//Bind favorite to image for on click event
	    expandIconImageView.setOnClickListener(this);
	      
	    TextView mealNameTextView = this.views.nameText;
	    mealNameTextView.setText(this.orderItem.name);
	      
	    this.mainValueView = this.views.mainValueText;
	    this.mainValueView.setOnClickListener(this);//Toggle view calories and price
	      
	    this.subValueView = this.views.subValueText;
	    this.subValueView.setOnClickListener(this);//Toggle view calories and price
	    Button addOrderButton = this.views.addOrderButton;//Set add order button
	    // The add button is kept from taking focus by key or touch navigation.
	    addOrderButton.setFocusableInTouchMode(false);
	    addOrderButton.setFocusable(false);
	    addOrderButton.setOnClickListener(this);
	    // onAddOrderClick reads the order item from this tag; the delete flow reads the
	    // FavoriteItem from the delete button's tag.
	    addOrderButton.setTag(this.orderItem);
	    Button deleteButton = this.views.deleteButton;
	    deleteButton.setOnClickListener(this);
	    deleteButton.setTag(this.favorite);
	    
	    // This runs before populate, so the subclass's extras and meal flags still hold their
	    // initial values at this point.
	    if (this.favorite.showPrices)
	    	showPrices();
	    else
	    	showCalories();
	    
	    populate();
	    
	    if (this.orderItem.instructions != null && !this.orderItem.instructions.equals(""))
	    	this.views.instructionsText.setText(this.orderItem.instructions);//Set instructions
	    
	    // Last step: applies the stored expanded state, which also sets the icon, the main value
	    // and the subclass's view visibility.
	    if (this.favorite.expanded)//If expanded, display the fully expanded view
	    	expand();
	    else
	    	collapse();
	  }

	private void expand() {//Display the fully expanded view
		ImageView expandIconImageView = this.views.expandIcon;
		Resources resources = this.activity.getResources();
		Bitmap down = BitmapFactory.decodeResource(resources, R.drawable.disclose_down);
		expandIconImageView.setImageBitmap(down);
		if (this.orderItem.instructions != null && !this.orderItem.instructions.equals(""))
			this.views.instructionsLayout.setVisibility(View.VISIBLE);//Show instructions view if instructions exist
		
		// Expanded, the main value shows only the base item's price or calories; collapsed, it
		// shows the order item's totals.
		if (this.favorite.showPrices)
			this.mainValueView.setText(formatPrice(this.summary.baseValue.value));
		else
			this.mainValueView.setText(Html.fromHtml(formatCalories(this.summary.baseValue.quantity)));

		showExpandedViews();
	}

	private void collapse() {//Display the collapsed view
	    ImageView expandIconImageView = this.views.expandIcon;
	    Resources resources = this.activity.getResources();
	    Bitmap down = BitmapFactory.decodeResource(resources, R.drawable.disclose_right);
		expandIconImageView.setImageBitmap(down);
	    
	    View instructionsLayout = this.views.instructionsLayout;
	    instructionsLayout.setVisibility(View.GONE);//Hide instructions
	    // Collapsed, the main value shows the order item's total price or total calories.
	    if (this.favorite.showPrices)
	    	this.mainValueView.setText(this.formatPrice(this.orderItem.totalPrice));
	    else
	    	this.mainValueView.setText(Html.fromHtml(formatCalories(this.orderItem.totalCalories)));

		showCollapsedViews();
	}

	@Override
	public void onClick(final View onClickView) {
		// Dispatches on the id of the tapped view; ids without a case do nothing.
		switch (onClickView.getId()) {
		case R.id.ivFavoritesDiscloseRightImage: {
			FavoriteItem bindedFavorite = this.favorite;
			// The flag is stored on the FavoriteItem, so the state is kept when the row is bound
			// again.
			if (bindedFavorite.expanded) {
				bindedFavorite.expanded = false;
				collapse();
			} else {
				bindedFavorite.expanded = true;
				expand();
			}
		}
			break;
		case R.id.btnFavoritesAddOrder: 
			onAddOrderClick(onClickView);
			break;
		// All four ids flip between price and calorie display.
		case R.id.tvFavoritesTotal:
		case R.id.tvFavoritesPrice:
		case R.id.order_text_quantity:
		case R.id.order_text_quantity_value:
			toggleCaloriesPrices();
			break;
		case R.id.btnFavoritesDeleteFavorite: {
			Logger.logVerbose("event onConfirmDeleteFavoriteClick");
			// Three parents up from the delete button is the row view that slides out; changing
			// the row layout's nesting changes which view this is.
			final View parent = (View)onClickView.getParent().getParent().getParent();
			final OrderItemEntity itemToDelete = ((FavoriteItem)onClickView.getTag()).orderItem;
			
			// The first Handler clears clone links and removes the row; the second only shows a
			// warning and leaves the row in place.
			AccountSync.deleteOrderItem(itemToDelete, new Handler() {//Delete from the account
				@Override
				public void handleMessage(Message msg) {
					// Items in the current order whose favoriteClone has the deleted favorite's
					// key lose that link.
					if (SessionManager.getCurrentOrder().orderItems != null && SessionManager.getCurrentOrder().orderItems.size() > 0)
				        for(OrderItemEntity item : SessionManager.getCurrentOrder().orderItems) 
				        	if (item.favoriteClone != null && item.favoriteClone.key.equals(itemToDelete.key))
				        		item.favoriteClone = null;					

					//Play the delete animation, then remove the item from the list
					Animation a = new TranslateAnimation(
							Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, 
							Animation.RELATIVE_TO_PARENT, 0.0f);
					// Slides the row left by its parent's full width in 200 ms at constant speed;
					// removal waits for the animation to end.
					a.setDuration(200);
					a.setInterpolator(new LinearInterpolator());
					a.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							FavoritesAdapter adapter = FavoriteItemBase.this.adapter;
							// The FavoriteItem is read back from the delete button inside the
							// animated row.
							FavoriteItem tag = (FavoriteItem)((Button)parent.findViewById(R.id.btnFavoritesDeleteFavorite)).getTag();
							adapter.removeItem(tag);
							adapter.notifyDataSetChanged();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
					});
					parent.startAnimation(a);
				}
			}, 
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Utilities.getInstance()
							.showAlertMessage(FavoriteItemBase.this.activity.getParent(), Localizer.translate("Warning", "Warning"),
							 				  Localizer.translate("Unable to remove favorite item from your account.", "Unable to remove favorite item from your account."));
				}
			});
		}
			break;
		}

	}

	private void toggleCaloriesPrices() {
	    // Returns if called before bindFavorite has set favorite.
	    if (this.favorite == null)
	    	return;
	    
	    FavoriteItem bindedFav = this.favorite;
	    if (bindedFav.showPrices) {
	    	bindedFav.showPrices = false;
	    	showCalories();
	    } else {
	    	bindedFav.showPrices = true;
	    	showPrices();
	    }
	}

	private void showPrices() {
		Logger.logVerbose("showMainPrices");
		// These fields are set in bindFavorite, so calls before binding do nothing.
		if (this.mainValueView == null || this.subValueView == null || this.orderItem == null) {
			return;
		}

	    if (this.favorite.expanded)
	    	this.mainValueView.setText(formatPrice(this.summary.baseValue.value));
	    else
	    	this.mainValueView.setText(formatPrice(this.orderItem.totalPrice));

    	// The sub value always shows the summary's total price, whether expanded or collapsed.
    	this.subValueView.setText(formatPrice(this.summary.totalPrice));
    	showPriceDetails();
  }

	private void showCalories() {
		Logger.logVerbose("showMainCalories");
		if (this.mainValueView == null || this.subValueView == null || this.orderItem == null) {
			return;
		}

	    if (this.favorite.expanded)
	    	this.mainValueView.setText(Html.fromHtml(formatCalories(this.summary.baseValue.quantity)));
	    else
	    	this.mainValueView.setText(Html.fromHtml(formatCalories(this.orderItem.totalCalories)));

	    // The sub value always shows the summary's total calories, whether expanded or collapsed.
	    this.subValueView.setText(Html.fromHtml(formatCalories(this.summary.totalCalories)));
	    showCaloriesDetails();
	}

	/**
	 * Wraps the count in green HTML for Html.fromHtml, e.g. 250 becomes "250 cal".
	 */
	protected static String formatCalories(int calories) {
		return "<font color=\"#669900\">" + calories + " cal</font>";
	}

	protected static String formatCalories(double calories) {
		// Math.round rounds halves up: 349.5 gives 350 and 349.4 gives 349.
		return "<font color=\"#669900\">" + Math.round(calories) + " cal</font>";
	}

	private void onAddOrderClick(View v) {
		Logger.logVerbose("event onAddOrderClick");
		Utilities.getInstance();
		Utilities.leaveBreadcrumb("ShowFavoritTemplate", "onAddOrderClick", "%s", "Add favorite to order");
	    // The add button's tag holds the favorite's order item, set in bindFavorite.
	    final OrderItemEntity tag = (OrderItemEntity)v.getTag();
	    final OrderEntity order = OrderHelper.getCurrentOrder();
	    Handler handler = new Handler() {
	      @Override
	      public void handleMessage(Message msg) {
	    	// If the conflict check reports cancellation, nothing is copied or added.
	    	if ((ConflictResult)msg.obj == ConflictResult.OrderConflictResultCancelled)
	    		return;

	        Date now = new Date();//Reuse the favorite as a new order item
	        // A fresh copy of the favorite is read from the database, so the favorite's own entity
	        // stays as it is. The copy gets primary key 0, a fresh key, this order, and loses its
	        // favorite marks.
	        OrderItemEntity newOrderItem = new OrderItemDAO().findById(tag.Z_PK);
	        newOrderItem.Z_PK = 0;
	        Utilities.getInstance();
	        newOrderItem.key = Utilities.generateUuid();
	        newOrderItem.order = order;
	        newOrderItem.isFavorite = false;
	        newOrderItem.favoriteSource = null;
	        newOrderItem.timeModified = now;
	        
	        // The contains check keeps the marker from being appended twice to the flags string.
	        if (!newOrderItem.flags.contains("$IsFromFavorite"))
	        	newOrderItem.flags += "$IsFromFavorite";

	        new OrderItemDAO().save(newOrderItem);
	        
	        if (order != null) {
	            order.orderItems.add(newOrderItem);
			}
	        
			// The new item becomes current only if the order still contains it after validation.
			new OrderValidator().validateOrder(order, order.store);
			if (order.orderItems.contains(newOrderItem))
				SessionManager.currentOrderItem = newOrderItem;
	          
			// Switches to the first tab and opens the order view through the order group.
			TabBarActivity.selectTab(0);
			Intent intent = new Intent(FavoriteItemBase.this.activity, OrderViewActivity.class);
			OrderGroupActivity.getInstance().launchActivity("OrderViewActivity", intent);
	      }
	    };
	    
	    StoreEntity store = order.store;
	    Activity currentActivity = this.activity;
		OrderInventory inventory = OrderInventory.forItem(tag);
		// The handler above runs only when checkTargetStore sends a message whose obj is a
		// ConflictResult for the favorite's contents and the order's store.
		OrderConflictChecker.checkTargetStore(inventory, store, currentActivity, handler);
	  }

	/**
	 * Prefixes a dollar sign: 7 gives $7.00.
	 */
	protected final String formatPrice(double price) {
		return "$" + this.priceFormat.format(price);
	}
}
