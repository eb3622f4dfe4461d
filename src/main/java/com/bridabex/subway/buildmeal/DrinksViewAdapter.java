/*
 * Feeds one column of drink rows into a ListView and turns taps on a row's image into order
 * changes on the DrinksViewActivity. In plain mode a tap adds the drink to
 * activity.orderItem.orderMenuItems, while in selectable mode it stores the drink as the column's
 * combo item. Items that carry flavor categories instead fill a DrinksFountainPanelAdapter and
 * slide the shared flavor panel in, out or out-and-back. The adapter and the activity share the
 * panel-open flag, the two combo items and the visible column index, and each tap reads them
 * before updating them. scrollToGroup and findIndexByField locate rows by a field value read
 * reflectively.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridabex.subway.CustomImageView;
import com.bridabex.subway.MarkerInterface;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.MenuSorter;
import com.bridabex.subway.utility.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DrinksViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<MenuItemEntity> menuItems;
	private ListView listView;
	/**
	 * Half the display width in pixels; it is the off-screen x from which the flavor panel slides
	 * in and to which it slides out.
	 */
	int halfScreenWidth = 0;
	/**
	 * Cast from the constructor's context, so the adapter only works inside a DrinksViewActivity.
	 */
	DrinksViewActivity activity;
	private boolean selectable;
	private Context context;
	private int itemImageWidth;
	/**
	 * Row position (the image tag) of the item that last opened or toggled the flavor panel; it
	 * starts at 0 and decides whether a repeat tap on the same row closes the panel.
	 */
	private int selectedTag;
	/**
	 * Resting x and y of the open flavor panel; y is the same at both ends of every slide, so the
	 * panel only moves sideways.
	 */
	int panelOffsetX = 6;
	int panelOffsetY = 6;
	DrinksFountainPanelAdapter flavorPanelAdapter;
	GridView flavorGrid;
	RelativeLayout flavorPanel;
	
	/**
	 * Which column this adapter fills; the code compares it with 1 and 2 to pick the combo slot
	 * and the scroll handler.
	 */
	int column = 0;

	public DrinksViewAdapter(Context ctx, ListView columnListView,
			List<MenuItemEntity> menuItemList, boolean b, int col) {
		context = ctx;
		// Throws ClassCastException unless ctx is a DrinksViewActivity.
		activity = (DrinksViewActivity) context;

		menuItems = menuItemList;
		listView = columnListView;
		selectable = b;
		column = col;
		// The flavor panel views live in the activity's layout, so its content view must already
		// be set or these lookups return null.
		flavorGrid = (GridView) activity.findViewById(R.id.gvDrinksFountainPanel);
		flavorPanel = (RelativeLayout) activity.findViewById(R.id.GenericDrinksFountainPanel);
        this.halfScreenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels / 2);
		
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// For example a 1080-pixel-wide screen gives halfScreenWidth 540 and itemImageWidth (540 -
		// 10) / 2 = 265.
		this.itemImageWidth = (int) ((halfScreenWidth-10)/2);

	}

	@Override
	public int getCount() {
		return this.menuItems.size();
	}

	@Override
	public Object getItem(int index) {
		return this.menuItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are just positions, so they follow the row and not the item if menuItems changes.
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MenuItemEntity entity = menuItems.get(position);
		// Recycled rows keep the tags and listeners of their last item, so every view below is
		// reset for this entity.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.generic_two_columns_row_view, null);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.generic_two_column_image_select);
		if (this.selectable) {
			DrinksViewActivity activity = (DrinksViewActivity) context;	
			// The check mark shows only when this row's key matches the combo item stored for the
			// same column: column 1 reads comboItemOne and column 2 reads comboItemTwo.
			if ((this.column == 1 && activity.comboItemOne != null && entity.key.equals(activity.comboItemOne.menuItem.key)) 
			|| (this.column == 2 && activity.comboItemTwo != null && entity.key.equals(activity.comboItemTwo.menuItem.key))) { // selected in selectable mode
				icon.setVisibility(View.VISIBLE);
			}
			else {
				icon.setVisibility(View.GONE);
			}
		}
		else { // not selectable / drinksView
			icon.setVisibility(View.GONE);
		}
		
		ImageView infoIcon = (ImageView) convertView.findViewById(R.id.generic_two_column_image_info);
		// The info icon carries its item and column as tags, since its touch listener passes only
		// the icon view to activity.onInfoClick.
		infoIcon.setTag(R.id.tag_menu_item, entity);
		infoIcon.setTag(R.id.tag_column, String.valueOf(this.column));

		TextView t0 = (TextView) convertView.findViewById(R.id.col1Label1);
		t0.setText(entity.label1);
		TextView t1 = (TextView) convertView.findViewById(R.id.col1Label2);
		t1.setText(entity.label2);

		CustomImageView logo = (CustomImageView) convertView
				.findViewById(R.id.col1RowImage);
		
		// onItemSelected reads this tag back as an Integer to know which row was tapped.
		logo.setTag(position);
		logo.setMarker(new MarkerInterface() {
		});
        SubwayApplication.loadImage(logo, entity.imageName);
		// Forward a row touch to the info icon, or else to the row image, when it falls inside it.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			private final Utilities utilities = Utilities.getInstance();

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				Logger.logVerbose("DrinksViewAdapter: convertView onTouchListener");

				View info = v
						.findViewById(R.id.generic_two_column_image_info);
				if (!Utilities.dispatchTouchIfInside(info, motionEvent)) {
					View logo = v
							.findViewById(R.id.col1RowImage);
					Utilities.dispatchTouchIfInside(logo, motionEvent);
				}
				// Returning false leaves the event to the row's own handling.
				return false;
			}
		});
		logo.setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				
				// Once the column's auto-scroll has stopped, the image leaves every event to its
				// click listener.
				if (column == 1 && activity.columnOneHandler.isScrollingStopped()) {
					return false;
				}
				if (column == 2 && activity.columnTwoHandler.isScrollingStopped()) {
					return false;
				}
				
				// While auto-scroll runs, a move sends message 27 to this column's handler and a
				// lift selects the item.
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (column == 1) {
						activity.columnOneHandler.sendEmptyMessage(27);
					}
					if (column == 2) {
						activity.columnTwoHandler.sendEmptyMessage(27);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled touch selects nothing.
					break;
				case MotionEvent.ACTION_UP:
					onItemSelected(entity, v);

					break;
				}
				// Not consuming the event lets the image's click listener still receive it.
				return false;
			}
		});
		logo.setOnClickListener(new MenuItemClickListener(this, entity));
		infoIcon.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				
				if (column == 1 && activity.columnOneHandler.isScrollingStopped()) {
					return false;
				}
				if (column == 2 && activity.columnTwoHandler.isScrollingStopped()) {
					return false;
				}
				
				// Any touch action on the info icon, not only a lift, calls onInfoClick while
				// auto-scroll runs.
				activity.onInfoClick(v);
				
				return false;
			}
		});
		
		return convertView;
	}

	/**
	 * Applies a tap on item; view must carry the row position as an Integer tag, as getView sets
	 * on the image and findIndexByField sets on a temporary view.
	 */
	public void onItemSelected(MenuItemEntity item, View view) {
		
		if (!this.selectable) {
			// An item with no flavor categories is a plain drink that goes straight into the cart.
			if (item.flavorFoodCategories.equals("")) {
				
				boolean isContained = false;
				
				// Matching is by key, so tapping the same drink twice leaves one cart line with
				// quantity 2 instead of two lines.
				for (OrderMenuItemEntity orderItem : activity.orderItem.orderMenuItems) {
					 
					if (orderItem.menuItem.key.equals(item.key)) {
						
						orderItem.quantity += 1;
						isContained = true;
						break;
					}
				}
				if (!isContained) {
					OrderMenuItemEntity orderItem = new OrderMenuItemEntity(item, new ArrayList(), 1);
					activity.orderItem.orderMenuItems.add(orderItem);
				}
				hideFlavorPanel();
			}
			else {
				((TextView) flavorPanel.findViewById(R.id.drinks_food_panel_title)).setText(Localizer.translate("Tap to Add - Swipe to Remove", "Tap to Add - Swipe to Remove"));
				
				// flavorFoodCategories is read as at least two comma-separated parts, used as the
				// two filters of EntityCache.getFoodItemsFiltered.
				String[] foodCategories = item.flavorFoodCategories.split(",");
				
				MenuItemEntity menuItem = item;
				// A packaged item takes its flags and panel settings from the menu item registered
				// under its package name.
				if (!item.packageName.equals("")) {
					menuItem = activity.menuItemsByPackage.get(item.packageName);
				}
				
				// The flag $showFlavorDescription switches the panel adapter to FLAVOR_DESCRIPTION
				// mode; null flags keep DEFAULT.
				int menuMode = MealMode.DEFAULT;
				if (menuItem.flags != null)  { // other menuMode, not default
					if (menuItem.flags.contains("$showFlavorDescription")) {							
						menuMode = MealMode.FLAVOR_DESCRIPTION;
					}
				}
				
				// In plain mode the panel gets the cart list but no column and no back-reference
				// to this adapter.
				flavorPanelAdapter = new DrinksFountainPanelAdapter(context, EntityCache.getFoodItemsFiltered(SessionManager.getCurrentStore().storeItemCollectionEntity, foodCategories[0], foodCategories[1]), activity.orderItem.orderMenuItems, menuItem, false, 0, null, false, menuMode);	
				flavorGrid.setAdapter(flavorPanelAdapter);		
				
				int view_tag = ((Integer) view.getTag()).intValue();
				// A closed panel slides in from half a screen to its resting offset over 1000 ms
				// and stays there through fill-after.
				if (!activity.getPanelOpen()) {
					flavorGrid.setVisibility(View.VISIBLE);
					
					flavorPanel.setVisibility(View.VISIBLE);
                    int i = this.halfScreenWidth;
                    TranslateAnimation localTranslateAnimation = new TranslateAnimation(i, panelOffsetX, panelOffsetY, panelOffsetY);
                    localTranslateAnimation.setDuration(1000L);
                    localTranslateAnimation.setFillAfter(true);
                    flavorPanel.startAnimation(localTranslateAnimation);	
					activity.setPanelOpen(true);
				}
				else {
					// With the panel open, a different row re-slides it to show the new options,
					// while a repeat tap on the same row, or any item whose second category is
					// Cookie, closes it; for example tags 3 then 5 re-show, 3 then 3 hide.
					if ((view_tag != this.selectedTag && (foodCategories == null || foodCategories[1] == null || !foodCategories[1].equalsIgnoreCase("Cookie")))) {
						showFlavorPanel();
					}
					else {
						hideFlavorPanel();
					}
				}
				
				this.selectedTag = view_tag;

	
			}
						
			// Cart changes from this branch are sorted and re-totalled before the cart list
			// redraws.
			MenuSorter.sortOrderMenuItems(activity.orderItem.orderMenuItems);
			activity.updateTotals();
			activity.cartAdapter.notifyDataSetChanged();
			
		} else {
			
			if (item.flavorFoodCategories.equals("")) {											
				// A plain drink in combo mode replaces the column's combo item with a fresh
				// quantity-1 entry; any column other than 1 fills comboItemTwo.
				OrderMenuItemEntity comboItem = new OrderMenuItemEntity(item, new ArrayList(), 1);
				
				if (column == 1) {
					activity.comboItemOne = comboItem;
				}
				else {
					activity.comboItemTwo = comboItem;
				}
				hideFlavorPanel();
			}
			 else {
				((TextView) flavorPanel.findViewById(R.id.drinks_food_panel_title)).setText(Localizer.translate("Tap to Add - Swipe to Remove", "Tap to Add - Swipe to Remove"));
				
				String[] foodCategories = item.flavorFoodCategories.split(",");
				
				int menuMode = MealMode.DEFAULT;
				if (item.flags != null)  { // other menuMode, not default
					if (item.flags.contains("$showFlavorDescription")) {							
						menuMode = MealMode.FLAVOR_DESCRIPTION;
					}
				}
				
				// Here the panel gets true, this column and this adapter, unlike the plain-mode
				// call.
				flavorPanelAdapter = new DrinksFountainPanelAdapter(context, EntityCache.getFoodItemsFiltered(SessionManager.getCurrentStore().storeItemCollectionEntity, foodCategories[0], foodCategories[1]), activity.orderItem.orderMenuItems, item, true, column, this, false, menuMode);
				flavorGrid.setAdapter(flavorPanelAdapter);
				
				
				int view_tag = ((Integer) view.getTag()).intValue();
				if (!activity.getPanelOpen()) {
					flavorGrid.setVisibility(View.VISIBLE);
					flavorPanel.setVisibility(View.VISIBLE);
                    int i = this.halfScreenWidth;
                    TranslateAnimation localTranslateAnimation = new TranslateAnimation(i, panelOffsetX, panelOffsetY, panelOffsetY);
                    localTranslateAnimation.setDuration(1000L);
                    localTranslateAnimation.setFillAfter(true);
                    flavorPanel.startAnimation(localTranslateAnimation);					
					activity.setPanelOpen(true);
				}
				else {
					// Column 1 toggles by which column last showed the panel, hiding if it was
					// column 1 and re-showing otherwise; column 2 hides only on a repeat tap of
					// the same row while column 2 is the visible one.
					if (column == 1) {
						if (activity.getVisibleIndex() == 1) {
							hideFlavorPanel();
						}
						else {
							showFlavorPanel();
						}
					}
					else if (view_tag == this.selectedTag && (activity.getVisibleIndex() == 2)) {
						hideFlavorPanel();
					}
					else {
						showFlavorPanel();
					}
				}


				this.selectedTag = view_tag;	
			}	

			// The column is recorded after the panel decision so the next tap compares against
			// this one.
			activity.setVisibleIndex(column);
			activity.clearCurrentActivity();
			activity.updateTotals();
			// Redraws this column so the check mark moves to the newly chosen row.
			notifyDataSetChanged();	
		}
	}
	
	/**
	 * Slides the panel out from its offset to half a screen, then at the end of that slide slides
	 * it back in and marks it open, so the user sees the panel reload.
	 */
	private void showFlavorPanel() {
		TranslateAnimation localTranslateAnimation = new TranslateAnimation(this.panelOffsetX, this.halfScreenWidth, this.panelOffsetY, this.panelOffsetY);
		localTranslateAnimation.setDuration(1000L);
		localTranslateAnimation.setFillBefore(true);
		localTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation anim) {
				flavorGrid.setVisibility(View.VISIBLE);
				flavorPanel.setVisibility(View.VISIBLE);
                int i = halfScreenWidth;
                TranslateAnimation localTranslateAnimation = new TranslateAnimation(i, panelOffsetX, panelOffsetY, panelOffsetY);
                localTranslateAnimation.setDuration(1000L);
                localTranslateAnimation.setFillAfter(true);
                flavorPanel.startAnimation(localTranslateAnimation);
					activity.setPanelOpen(true);
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationStart(Animation anim) {
			}
		});
		flavorPanel.startAnimation(localTranslateAnimation);
	}
	
	/**
	 * Does nothing unless the panel is open; otherwise it slides the panel out and hides both
	 * views once the slide ends.
	 */
	public void hideFlavorPanel() {
		if (activity.getPanelOpen()) {
			
			if (!selectable) {
				// In plain mode the cart list redraws as the panel closes.
				activity.cartAdapter.notifyDataSetChanged();
			}
		TranslateAnimation localTranslateAnimation = new TranslateAnimation(panelOffsetX, halfScreenWidth, panelOffsetY, panelOffsetY);
		localTranslateAnimation.setDuration(1000L);
		
		localTranslateAnimation.setFillAfter(true);
		flavorPanel.startAnimation(localTranslateAnimation);
		localTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				
			}
			@Override
			public void onAnimationEnd(Animation anim) {
				flavorPanel.setVisibility(View.GONE);
				flavorGrid.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation anim) {
				
			}
		});
		// The flag clears at once, not when the slide ends, so a tap during the 1000 ms slide-out
		// takes the closed-panel path.
		activity.setPanelOpen(false);
		}
	}
	
	/**
	 * Has no effect until some call has built a panel adapter.
	 */
	public void refreshFlavorPanel() {
		if (this.flavorPanelAdapter != null) {
			this.flavorPanelAdapter.toggleCollapsed();
		}
	}
	
    public boolean scrollToGroup(String name) {
    			        
		Logger.logVerbose("groupSelected: " + name);
    	
        // Rows are matched on category2 by default and on the activity's categoryKey field in
        // selectable mode.
        String cat = "category2";
        
        if (selectable) {
        	cat = activity.categoryKey;
        }

                
        return this.scrollToMatchingItem(name, cat);
    }
    
    /**
     * Reads the named field of each item through ReflectionHelper and scrolls to the first whose
     * value equals name, returning false when none does.
     */
    private boolean scrollToMatchingItem(String name, String category)
    {
        int j = 0;
        for (MenuItemEntity menuItem : this.menuItems)
        {
            if (
            		ReflectionHelper.getStringValue(menuItem, category).equals(name))
            {
                this.listView.smoothScrollToPosition(j);
                // The delayed setSelection after 400 ms pins the list to index after the smooth
                // scroll has begun.
                scrollListTo(this.listView, j);
                return true;
            }
            j++;
        }
        return false;
    }
    public static void scrollListTo(final ListView columnListView, final int index)
    {
      columnListView.postDelayed(new Runnable()
      {
        @Override
        public final void run()
        {
          // A zero-distance smooth scroll stops any scroll still running before the jump.
          columnListView.smoothScrollBy(0, 0);
          columnListView.setSelection(index);
        }
      }, 400L);
    }

	/**
	 * Selects and returns the index of the first item whose field named key, as trimmed text,
	 * equals value; returns -1 when none matches.
	 */
	public int findIndexByField(String key, String value) {
    	
    	int j = 0;
    	
        for (MenuItemEntity menuItem : this.menuItems)
        {
            try {
            	Class<? extends Object> localClass = menuItem.getClass();
            	// getDeclaredField sees only fields declared on the item's own runtime class, not
            	// inherited ones.
            	Field field = localClass.getDeclaredField(key);
            	Object searchVal = field.get(menuItem);
	        
            	if (searchVal.toString().trim().equals(value)) {	       
	        		
	        		// A throwaway view tagged with the index meets onItemSelected's need for an
	        		// Integer tag.
	        		View tempview = new View(activity);
	        		tempview.setTag(j);
	        		onItemSelected(menuItem, tempview);
            		return j;
            	}
            	
            }
            catch (IllegalArgumentException ex) {
    			// Each lookup failure is logged and the loop moves on to the next item, so one bad
    			// item does not stop the search.
    			Logger.logError("Error calling indexSearchingKey." + "Method params: " + Arrays.toString(new Object[] { key, value }), ex);
            } catch (IllegalAccessException ex) {
    			Logger.logError("Error calling indexSearchingKey." + "PopulateFoodList Method params: " + Arrays.toString(new Object[] { key, value }), ex);
    		} catch (NoSuchFieldException ex) {
    			Logger.logError("Error calling indexSearchingKey." + "PopulateFoodList Method params: " + Arrays.toString(new Object[] { key, value }), ex);
    		}
            

            j++;
        }	
    	return -1;
    	
	}

    /**
     * Opens the flavor panel for menuItem as a plain-mode tap does, but only slides it in when
     * closed; an open panel just gets the new adapter, and the cart is not touched.
     */
    public void showFlavorOptions(MenuItemEntity menuItem) {
    	
		String[] foodCategories = menuItem.flavorFoodCategories.split(",");
		
		MenuItemEntity item = menuItem;
		if (!menuItem.packageName.equals("")) {
			item = activity.menuItemsByPackage.get(menuItem.packageName);
		}
		
		int menuMode = MealMode.DEFAULT;
		if (item.flags != null)  { // other menuMode, not default
			if (item.flags.contains("$showFlavorDescription")) {							
				menuMode = MealMode.FLAVOR_DESCRIPTION;
			}
		}
		
		// Passes true as the eighth argument, where both tap paths pass false.
		flavorPanelAdapter = new DrinksFountainPanelAdapter(context, EntityCache.getFoodItemsFiltered(SessionManager.getCurrentStore().storeItemCollectionEntity, foodCategories[0], foodCategories[1]), activity.orderItem.orderMenuItems, item, false, 0, null, true, menuMode);	
		flavorGrid.setAdapter(flavorPanelAdapter);		
		
		((TextView) flavorPanel.findViewById(R.id.drinks_food_panel_title)).setText(Localizer.translate("Tap to Add - Swipe to Remove", "Tap to Add - Swipe to Remove"));
		if (!activity.getPanelOpen()) {
			flavorGrid.setVisibility(View.VISIBLE);
			flavorPanel.setVisibility(View.VISIBLE);
            int i = this.halfScreenWidth;
            TranslateAnimation localTranslateAnimation = new TranslateAnimation(i, panelOffsetX, panelOffsetY, panelOffsetY);
            localTranslateAnimation.setDuration(1000L);
            localTranslateAnimation.setFillAfter(true);
            flavorPanel.startAnimation(localTranslateAnimation);	
			activity.setPanelOpen(true);
		}
    	
    }
}
