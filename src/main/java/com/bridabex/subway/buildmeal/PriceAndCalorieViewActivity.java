/*
 * Shows a price or calorie breakdown for either a single order menu item or a whole menu order,
 * reading its input from static fields that the caller sets before launching. onCreate checks that
 * the fields form a valid combination and fills in the image, title and description. It then
 * builds OrderLine rows with OrderRowBuilder and binds them to a PriceCalorieAdapter. finish
 * resets every static input, so a later launch starts from empty values.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;

import java.util.ArrayList;
import java.util.List;

public class PriceAndCalorieViewActivity extends SubwayActivity {

	/**
	 * Inputs are handed over through static fields rather than the intent; isOrderItem chooses
	 * between orderMenuItem and the menuEntity/orderItem pair, and isSalad chooses calories over
	 * price.
	 */
	static MenuEntity menuEntity = null;
	static OrderItemEntity orderItem = null;
	static OrderMenuItemEntity orderMenuItem = null;
	static boolean isSalad = false;
	static boolean isOrderItem = false;
	
	private Context appContext;
	private List<OrderLine> breakdownItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.appContext = super.getApplicationContext();
		this.setContentView(R.layout.price_calorie_view);
		Localizer.getInstance().translateActivity(this);
		final ImageView image = (ImageView) this.findViewById(R.id.priceCalorieImage);
		final TextView title = (TextView) this.findViewById(R.id.priceCalorieTitle);
		final TextView desc = (TextView) this.findViewById(R.id.priceCalorieDescription);
		final TextView breakdownTextView = (TextView) this.findViewById(R.id.priceCalorieTitleBreakdown);
		final TextView breakdownSumTextView = (TextView) this.findViewById(R.id.priceCalorieSumBreakdown);
		final ListView breakdownListView = (ListView) this.findViewById(R.id.priceCalorieList);

		// Item mode needs orderMenuItem, and menu mode needs both menuEntity and orderItem. Any
		// other combination, such as the defaults left by finish, closes the activity at once.
		boolean isDataValid = (isOrderItem && orderMenuItem != null) || (!isOrderItem && menuEntity != null && orderItem != null);
		if (isDataValid == false) {
			Logger.logError("Unable to start activity, there isn't valid data.");
			finish();
			return;
		}
		
		if (isOrderItem) {
			ImageView sixGramsOfFat_Picture = (ImageView) this.findViewById(R.id.priceCalories6Grams_Picture);
			// Items flagged $6Grams get a localized badge image; otherwise resource id 0 clears
			// the badge view.
			if (orderMenuItem.menuItem.flags.contains("$6Grams")) {
				String imageName = Localizer.translate("six_grams_of_fat", "six_grams_of_fat");
				SubwayApplication.loadImage(sixGramsOfFat_Picture, imageName);
			}
			else {
				sixGramsOfFat_Picture.setImageResource(0);
			}
			
			ImageView overlay_image = (ImageView) this.findViewById(R.id.overlay_image);

			boolean isSaladItem = OrderHelper.isSaladItem(orderMenuItem);
			
			// getOrderItemSummaries runs on a temporary order item that holds only this menu item,
			// before the breakdown and totals below are read.
			OrderItemEntity orderItemEntity = new OrderItemEntity();
			orderItemEntity.orderMenuItems = new ArrayList<>();
			orderItemEntity.orderMenuItems.add(orderMenuItem);
			OrderHelper.getOrderItemSummaries(orderItemEntity, SessionManager.getCurrentStore());
			
			String fullImageName = OrderHelper.getImageName(orderMenuItem.menuItem);
			String wrapImageName = OrderHelper.getWrapImageName(SessionManager.menu, orderMenuItem.menuItem);
			// The wrap image takes priority when present; a null or empty wrap name falls back to
			// the full item image.
			String imageName = !TextUtils.isEmpty(wrapImageName) ? wrapImageName : fullImageName;
			
			SubwayApplication.loadImage(image, imageName);
			SubwayApplication.loadImage(overlay_image, orderMenuItem.menuItem.overlayImage);
			
			// Joins the variant name and the capitalized item name, e.g. variant "6-inch" and item
			// "italian" give "6-inch Italian".
			String itemName = 
				orderMenuItem.menuItemVariant.menuVariant.displayName + " " +
				capitalize(orderMenuItem.menuItem.displayName); 
			title.setText(itemName);
			desc.setText(orderMenuItem.menuItem.desc);
			
			StoreEntity store = SessionManager.getCurrentStore();
			OrderRowBuilder builder = new OrderRowBuilder();
			
			// breakdown
			if (isSalad) {
				
				// With isSalad set, the header and sum show calories instead of price; %s is
				// filled with salad or sub, depending on whether the item itself is a salad.
				String formatText = 			
					isSaladItem ? 
							Localizer.translate("Calorie count of your %s:", "Calorie count of your %s:") :							
							Localizer.translate("Calorie count of your %s:", "Calorie count of your %s:");
				
				String saladOrSubText = 			
						isSaladItem ? 
								Localizer.translate("salad", "salad") :							
								Localizer.translate("sub", "sub");
								
				// E.g. a salad item yields "Calorie count of your salad:" in the untranslated
				// form.
				String breakdownText = String.format(formatText, saladOrSubText);
				// Calorie rows come from an OrderRowBuilder instance, while price rows use the
				// static listMenuItemRows.
				breakdownItems = builder.buildFromMenuItem(orderMenuItem, store);
				
				breakdownTextView.setText(breakdownText);
				breakdownSumTextView.setText(String.valueOf(orderMenuItem.totalItemCalories));				
			}
			else {
				String formatText = 			
					isSaladItem ? 
							Localizer.translate("Price breakdown of your %s:", "Price breakdown of your %s:") :							
							Localizer.translate("Price breakdown of your %s:", "Price breakdown of your %s:");
				
				String saladOrSubText = 			
						isSaladItem ? 
								Localizer.translate("salad", "salad") :							
								Localizer.translate("sub", "sub");
								
				String breakdownText = String.format(formatText, saladOrSubText);
				breakdownItems = OrderRowBuilder.listMenuItemRows(orderMenuItem, store);
				
				breakdownTextView.setText(breakdownText);
				breakdownSumTextView.setText(SessionManager.formatPrice(orderMenuItem.totalItemPrice));
			}
			
			// Both branches leave breakdownItems set, so the adapter is built once after the
			// branch.
			PriceCalorieAdapter breakdownListAdapter = new PriceCalorieAdapter(this, appContext, breakdownItems);
			breakdownListView.setAdapter(breakdownListAdapter);
		}
		else {

			// Menu mode shows the whole order's totals from orderItem, together with the menu's
			// own image scaled to fit.
			SubwayApplication.loadImage(image, menuEntity.imageName);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			title.setText(capitalize(menuEntity.title));
			desc.setText(menuEntity.desc);
			OrderRowBuilder builder = new OrderRowBuilder();
			
			// breakdown
			if (isSalad) {
				breakdownTextView.setText(Localizer.translate("Calorie breakdown:", "Calorie breakdown:"));
				breakdownItems = builder.buildFromOrder(orderItem);
				breakdownSumTextView.setText(String.valueOf(orderItem.totalCalories));				
			}
			else {
				breakdownTextView.setText(Localizer.translate("Price breakdown:", "Price breakdown:"));
				breakdownItems = OrderRowBuilder.listOrderRows(orderItem);
				breakdownSumTextView.setText(SessionManager.formatPrice(orderItem.totalPrice));
			}
			
			PriceCalorieAdapter breakdownListAdapter = new PriceCalorieAdapter(this, appContext, breakdownItems);
			breakdownListView.setAdapter(breakdownListAdapter);
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest unchanged, e.g. "veggie delite"
	 * becomes "Veggie delite". An empty string is returned as is, and null throws on length().
	 */
	private static String capitalize(String string) {
		if (string.length() > 0) {
			String strOne = string.substring(0, 1);
			string = strOne.toUpperCase() + string.substring(1);
		}
		return string;
	}

	/**
	 * Takes a View so it can serve as a click handler; it delegates to finish.
	 */
	public void finish(View v) {
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Plays a custom exit animation in place of the default transition.
		overridePendingTransition(R.anim.price_and_calories_stay_in_place, R.anim.price_and_calories_translate_up_to_down);
        // Clears every static input, so the next launch fails the validity check unless the caller
        // sets fresh data.
        PriceAndCalorieViewActivity.isSalad = false;
        PriceAndCalorieViewActivity.isOrderItem = false;
        menuEntity = null;
        orderItem = null;
        orderMenuItem = null;
        
	}
}
