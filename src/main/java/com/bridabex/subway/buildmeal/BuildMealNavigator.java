/*
 * Opens the screen for building or editing an order item, picking it by the menu's type: "build"
 * opens the item table, "twoColumn" opens the drinks view, and "split" opens catering screens or
 * the split menu. Before routing, navigateToMenu puts the current order item in SessionManager,
 * either a new item for the current store or the item being edited. Each target screen gets its
 * data through its static fields, which are set before it is started. editOrderItem prepares an
 * existing item and finds its menu before calling the same routing, and bindRoundButton styles
 * round buttons.
 */
package com.bridabex.subway.buildmeal;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.Button;

import com.bridabex.subway.R;
import com.bridabex.subway.baseclasses.MenuItemProvider;
import com.bridabex.subway.buildmeal.catering.CateringInfo;
import com.bridabex.subway.buildmeal.catering.CateringMenuItem;
import com.bridabex.subway.buildmeal.catering.CateringMenuItemActivity;
import com.bridabex.subway.buildmeal.catering.PlatterActivity;
import com.bridabex.subway.buildmeal.catering.StagingAreaActivity;
import com.bridabex.subway.checkout.CheckoutValidator;
import com.bridabex.subway.dao.MenuItemVariantDao;
import com.bridabex.subway.dao.MenuVariantDao;
import com.bridabex.subway.dao.OrderItemDAO;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BuildMealNavigator 
{
	/**
	 * Same as the five-argument form with no preselected items.
	 */
	public static void navigateToMenu(MenuEntity menu, OrderItemEntity orderItem, String sharedKey, Activity activity)
	{
		navigateToMenu(menu, orderItem, sharedKey, null, activity);
	}
	
	public static void navigateToMenu(MenuEntity menu, OrderItemEntity orderItem, String sharedKey, JSONArray preselectedItems, Activity activity)
	{
        // Set first because the non-editing catering path reads the menu back from
        // SessionManager.menu.
        SessionManager.menu = menu;
        
        // A null order item means a new item is being started; a non-null one is edited in place.
        boolean isEditingOrderItem = (orderItem != null);
        if (!isEditingOrderItem)
        {
        	// drop the previous order item and start a new one for the current store
        	SessionManager.setCurrentOrderItem(null);
        	Utilities.getInstance();
        	Utilities.leaveBreadcrumbSimple("OrderHelper", "replaceCurrentOrderItem");
        	OrderHelper.logModelData("replaceCurrentOrderItem");
        	if (SessionManager.getCurrentOrderItem() != null)
        	{
        		new OrderItemDAO().delete(SessionManager.getCurrentOrderItem());
        		SessionManager.setCurrentOrderItem(null);
        	}
        	EntityService.getInstance();
    		// The new item belongs to the current store, and no menu item is selected on it yet.
    		SessionManager.setCurrentOrderItem(EntityService.createOrderItem(SessionManager.getCurrentStore()));
    		SessionManager.setCurrentOrderMenuItem(null);
        }
        else
        {
        	SessionManager.setCurrentOrderItem(orderItem);	// edit the package or single item
            // When editing, the current menu item comes from the item's single sandwich.
            SessionManager.setCurrentOrderMenuItem(OrderHelper.getSingleSandwich(orderItem));
        }
        // The data-loaded flag follows the editing flag: true only when an existing item is
        // reopened.
        EntityService.dataLoaded = isEditingOrderItem;
        
        String menuType = menu.type;
        Utilities.getInstance();
		Utilities.leaveBreadcrumb("BuildHelper", "navigateToMenu", "menu: %s, menuType %s, flags=%s, isEditingOrderItem=%s", menu.title, menuType, menu.flags, Boolean.toString(isEditingOrderItem));
		// A type other than "build", "twoColumn" or "split" matches no branch, so only the session
		// state above changes and no screen opens.
		if (menuType.equals("build"))
		{
			// get items from our menu
            MenuItemTableActivity.currentOrder = SessionManager.getCurrentOrder();
            MenuItemTableActivity.currentOrderItem = SessionManager.getCurrentOrderItem();
            MenuItemTableActivity.currentMenuItem = SessionManager.currentOrderMenuItem;
            MenuItemTableActivity.parentPlatter = null;
            MenuItemTableActivity.variantFilter = null;
            MenuItemTableActivity.pendingChange = isEditingOrderItem;
            
    		// base flags for the menu item table; search is added unless the menu disables it
            MenuItemTableActivity.searchFlags = 3;
    		if (!menu.flags.contains("$noSearch"))
    		{
    			MenuItemTableActivity.searchFlags |= 8;
    		}
			// Final copy of the menu, captured by the provider below.
			final MenuEntity menu1 = menu;
            // The provider does its work only when getMenuItems is called, and it reads
            // MenuItemTableActivity.currentOrder at that moment, not at the time it is built.
            MenuItemTableActivity.selectionBlock = new MenuItemProvider() {
				@Override public final List<MenuItemEntity> getMenuItems() {
					// Items in the menu's categories, from the store of the current order,
					// filtered to the enabled ones and sorted.
					List<MenuItemEntity> menuItems = (List<MenuItemEntity>) ItemExceptionHelper.filterEnabledSorted(EntityCache.getMenuItemsByCategories(menu1.menuItemCategories, MenuItemTableActivity.currentOrder.store.storeItemCollectionEntity), MenuItemTableActivity.currentOrder.store);
					// Each call reloads the menu's variants and stores them back on the menu
					// object.
					menu1.variants = new MenuVariantDao().getMenuVariantsForMenu(menu1);
					List<MenuVariantEntity> menuVariants = menu1.variants;
					// keep only the item variants that this menu offers
					for (MenuItemEntity menuItem : menuItems)
					{
						// Filters a fresh copy of all the item's variants: the cached item is shared
						// by every menu of its category, and another menu may have narrowed it already.
						List<MenuItemVariantEntity> variants = new MenuItemVariantDao().getMenuItemVariantsForMenuItem(menuItem);
						Iterator<MenuItemVariantEntity> miterator =  variants.iterator();
						while (miterator.hasNext())
						{
							MenuItemVariantEntity variant = miterator.next();
							// Drops variants with an empty key and variants whose menu variant key
							// is not offered by this menu. For example, if the menu offers keys A
							// and B, an item variant tied to C is removed.
							if (variant.key.equals("") || !containsVariantKey(menuVariants, variant.menuVariant))
							{
								Logger.logVerbose(String.format("Removing menuItemvariant: %s", variant.key));
								// Removing through the iterator lets the list shrink while it is
								// being walked.
								miterator.remove();
							}
						}
						// The item's variant list is replaced by the filtered copy.
						menuItem.variants = variants;
					}
					return menuItems;
				}

				// Matches by key, not by object identity, so an equal but separate variant
				// instance still counts.
				private boolean containsVariantKey(List<MenuVariantEntity> variants, MenuVariantEntity variant) {
					for (MenuVariantEntity menuVariant : variants)
					{
						if (menuVariant.key.equals(variant.key))
						{
							return true;
						}
					}
					return false;
				}};
		
			// May be null when the four-argument overload was used.
			MenuItemTableActivity.savedMenuJson = preselectedItems;
	        // Read now, before any getMenuItems call reloads menu.variants.
	        MenuItemTableActivity.variantFilter =(menu.variants == null ? null : menu.variants);
	         
			// Both branches start the same screen with the same request code. Editing also first
			// fills the build view's fields from the session and marks it as editing.
			if (!isEditingOrderItem)
			{
		        Intent intent = new Intent().setClass(activity, MenuItemTableActivity.class);
		        intent.putExtra("Menu", menu);
		        activity.startActivityForResult(intent, 428234675);
	 		}
			else
			{
				openBuildView();
				BuildViewActivity.isEditing = isEditingOrderItem;
		        Intent intent = new Intent().setClass(activity, MenuItemTableActivity.class);
		        intent.putExtra("Menu", menu);
		        activity.startActivityForResult(intent, 428234675);
			}
		} else if (menuType.equals("twoColumn")) {
			Intent intent = new Intent().setClass(activity, DrinksViewActivity.class);
			// The shared key goes both into the intent and into a static field, and it can be null
			// when called from editOrderItem.
			intent.putExtra("scrollToCategory", sharedKey);
			intent.putExtra("Menu", menu);

			DrinksViewActivity.mealMode = false;
			// Back presses are locked only while an existing item is edited.
			DrinksViewActivity.backPressLocked = isEditingOrderItem;
			DrinksViewActivity.sharedKey = sharedKey;
			DrinksViewActivity.preselectedItems = preselectedItems;
			activity.startActivityForResult(intent, 428234674);
		} else if (menuType.equals("split")) {
			// Catering screens are used only when the store allows catering here
			// and the menu can be ordered
			OrderEntity order = SessionManager.getCurrentOrder();
			Location location = SessionManager.getLocationPair().first;
			boolean useCateringActivity = CheckoutValidator.isCateringAllowed(order.store, location);
			// Both conditions must hold: the store allows catering at the current location, and
			// the menu has "$canOrder".
			useCateringActivity = useCateringActivity && menu.flags.contains("$canOrder");
			if (useCateringActivity) {
				// Editing a platter that is not a cookie platter goes to the staging area;
				// everything else goes to the platter list.
				boolean isPlatterEdit = false;
				OrderMenuItemEntity orderMenuItem = null;
				if (isEditingOrderItem) {
					// Assumes the edited item has at least one order menu item, and makes the
					// first one current.
					orderMenuItem = SessionManager.getCurrentOrderItem().orderMenuItems.get(0);
					SessionManager.setCurrentOrderMenuItem(orderMenuItem);
					MenuVariantEntity variant = orderMenuItem.menuItemVariant.menuVariant;
					boolean isCookiePlatter = variant.flags.contains("$CookiePlatter");
					// A cookie platter edit keeps isPlatterEdit false, so it goes to the platter
					// list like a new item.
					isPlatterEdit = !isCookiePlatter;
				}
				order = SessionManager.getCurrentOrder();
				if (isPlatterEdit && orderMenuItem != null) {
					// Find single item matching the platter
					JSONObject commandJson = CateringMenuItemActivity.buildCommandJson(orderMenuItem.menuItemVariant);
					MenuVariantEntity variant = CateringMenuItemActivity.findVariant(commandJson, order.store);
					// The catering info holds exactly that one variant, and updateCounts runs
					// after the platter item and variant list are set.
					CateringInfo cateringInfo = CateringInfo.createDefault();
					cateringInfo.platterItem = orderMenuItem;
					cateringInfo.variants = new ArrayList<MenuVariantEntity>();
					cateringInfo.variants.add(variant);
					cateringInfo.updateCounts();
					StagingAreaActivity.cateringOrder = order;
					StagingAreaActivity.orderItem = SessionManager.getCurrentOrderItem();
					StagingAreaActivity.platterItem = orderMenuItem;
					StagingAreaActivity.cateringMode = true;
					StagingAreaActivity.menuItem = CateringMenuItem.create(orderMenuItem.menuItem, order.store);
					// Index 0 refers to the single variant added above.
					StagingAreaActivity.variantIndex = 0;
					StagingAreaActivity.cateringInfo = cateringInfo;
					StagingAreaActivity.isEditing = isPlatterEdit;
					Intent selectInstructions = new Intent().setClass(activity, StagingAreaActivity.class);
					// Started without a request code, unlike the platter list below.
					activity.startActivity(selectInstructions);
				} else {
					MenuEntity menuItr = SessionManager.menu;
					StoreEntity store = SessionManager.getCurrentStore();
					// Overwrites the menu's item list with every item in its categories for the
					// current store; only the enabled, sorted subset goes to the platter screen.
					menuItr.items = EntityCache.getMenuItemsByCategories(menuItr.menuItemCategories, store.storeItemCollectionEntity);
		    		List<MenuItemEntity> filteredItems = (List<MenuItemEntity>) ItemExceptionHelper.filterEnabledSorted(menuItr.items, store);
		    		
		    		PlatterActivity.isEditing = isEditingOrderItem;
		    		PlatterActivity.currentOrder = order;
		    		PlatterActivity.orderItem = SessionManager.getCurrentOrderItem();
		    		// Null for a new item (cleared earlier), or the first order menu item when a
		    		// cookie platter is edited.
		    		PlatterActivity.parentMenuItem = SessionManager.currentOrderMenuItem;
		    		PlatterActivity.menuItems = filteredItems;
		    		PlatterActivity.hideBuildBar = true;
		            Intent i = new Intent().setClass(activity, PlatterActivity.class);
		            activity.startActivityForResult(i, 428235894);
				}
			} else {
				// Used when catering is not allowed here or the menu lacks "$canOrder".
				openSplitMenu(activity, menu);
			}
		}
	}
	
	private static void openSplitMenu(Activity activity, MenuEntity menu)
	{
		Intent intent = new Intent().setClass(activity, SplitMenuViewActivity.class);
		intent.putExtra("Menu", menu);
		activity.startActivity(intent);
	}
	
	/**
	 * Copies the session's current order, order item and menu item into the build view's static
	 * fields and clears its platter info. Callers must have set the session state first.
	 */
	public static void openBuildView()
	{
		BuildViewActivity.currentOrder = SessionManager.getCurrentOrder();
		BuildViewActivity.orderItem = SessionManager.getCurrentOrderItem();
		BuildViewActivity.currentMenuItem2 = SessionManager.currentOrderMenuItem;
		BuildViewActivity.platterInfo = null;
	}

	public static void bindRoundButton(Button button, String buttonText, boolean isSelected)
	{
		// Null or empty text gets the plain round style, whatever the selection state. Only
		// labelled buttons switch between the selected and unselected styles.
		if (buttonText == null || buttonText.equals(""))
		{
	        button.setBackgroundResource(R.drawable.round_selector);
		}
		else if (isSelected)
		{
	        button.setBackgroundResource(R.drawable.progress_bar_round_button_selector);
		}
		else
		{
	        button.setBackgroundResource(R.drawable.round_label_selector);
		}
		
        // The text is set in every case, including null.
        button.setText(buttonText);
	}

	/**
	 * Expands and updates the item's packages before reading its first order menu item, so the
	 * menu is chosen from the expanded item. It then opens that menu in editing mode with no
	 * shared key.
	 */
	public static void editOrderItem(OrderItemEntity orderItem, Activity activity)
	{
    	OrderHelper.logModelData("editOrderItem");
        OrderHelper.expandPackageItems(orderItem);
        OrderHelper.updatePackages(orderItem);
        OrderMenuItemEntity orderMenuItem = orderItem.orderMenuItems.get(0);
        Logger.logVerbose(String.format("orderMenuItem.menuItem.displayName=%s", orderMenuItem.menuItem.displayName));
        MenuEntity menu = null;
        // Prefers the item's first menu and falls back to getAssociatedMenu when it has none.
        if (orderMenuItem.menuItem.menus.size() > 0)
        {
        	menu = orderMenuItem.menuItem.menus.get(0);
        }
        
        BuildMealNavigator.navigateToMenu(menu == null ? orderMenuItem.menuItem.getAssociatedMenu() : menu, orderItem, null, activity);  
	}
}
