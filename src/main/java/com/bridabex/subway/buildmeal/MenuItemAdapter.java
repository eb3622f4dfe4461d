/*
 * Binds the rows of MenuItemTableActivity's menu list, each showing name, description, calories, a
 * fat icon for flagged items, images and variant buttons. The row holder comes from
 * MenuItemTableActivity.createViewHolder and is stored as the row's tag. Rows are read from the
 * static menuItems, which the constructor points at the given items. getFilter lazily creates a
 * MenuItemFilter around this adapter, and the option, text and result fields above are its inputs
 * and outputs.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.OrderHelper;

import java.util.List;

final class MenuItemAdapter extends ArrayAdapter implements View.OnClickListener {
	MenuItemEntity currentItem;
	private MenuItemFilter menuItemFilter;	
	protected boolean sortable = false;
	protected boolean multiSelect = false;
	String searchText = "";
	String lastFilter = "";
	boolean showPrices = false;
	boolean showCalories = false; 
	boolean highlighted = false; 
	boolean enabledOnly = false;
	boolean compact = false; 
	boolean variantsVisible = false;
	static List <MenuItemEntity> menuItems;
	MenuItemTableActivity activity;
	private MenuItemRowHolder viewHolder;
	boolean stripeRows = false;
	List<MenuItemEntity> allItems;
	String cachedSearchText = "";
	/**
	 * Option filters, set by the check boxes of MenuItemTableActivity and read by MenuItemFilter.
	 */
	boolean sixGramsOnly, vegetarianOnly, hotSubOnly, coldSubOnly, freshFitOnly, featuredOnly, fiveFootlongOnly;
	/**
	 * Calorie ceiling typed in the search bar.
	 */
	String calorieLimit = "";
	/**
	 * Set by the filter: filtered when the calorie or text stage ran, flagMatched when an item passed
	 * the option filters. filtersActive is set by updateSearchArrows when any option is on.
	 */
	boolean filtered, flagMatched, filtersActive;
	/**
	 * Description line counts of a freshly inflated row, restored on rows outside the two-line categories.
	 */
	private int descriptionMinLines, descriptionMaxLines;
	
	@Override
	public int getPosition(Object object) 
	{       
		MenuItemEntity item = (MenuItemEntity) object;
		// Returns −1 for an item not in the list, per List.indexOf.
		return menuItems.indexOf(item);
	}
	
	public MenuItemAdapter(MenuItemTableActivity activity, List<MenuItemEntity> items) 
	{
		super(activity, R.layout.menu_item_row, menuItems);
		// menuItems is static, so this replaces the list every MenuItemAdapter reads. getCount,
		// getItem and getView all use it rather than ArrayAdapter's own storage.
		this.menuItems = (List<MenuItemEntity>) items;
		this.activity = activity;
		// Keeps the list as passed in, so it survives any later reassignment of menuItems.
		this.allItems = items;
	}
	
	@Override
	public int getCount() 
	{ 
		return menuItems.size(); 
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		// Holds the item of the most recently bound row.
		currentItem = (MenuItemEntity) menuItems.get(position);

        if (convertView == null) 
        {
               LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               convertView = vi.inflate(R.layout.menu_item_row, null);
               viewHolder = (MenuItemRowHolder) MenuItemTableActivity.createViewHolder(convertView);
               // The layout's default line counts are captured on each inflation, so they can undo
               // a setLines(2) left on a recycled row.
               descriptionMinLines = viewHolder.descriptionLabel.getMinLines();
               descriptionMaxLines = viewHolder.descriptionLabel.getMaxLines();
               convertView.invalidate();
               convertView.setTag(viewHolder);
        } 
        else
        {
        	viewHolder = (MenuItemRowHolder) convertView.getTag();
        	
        	// A recycled view with no holder tag gets a holder built from its children.
        	if (viewHolder == null)
        	{
        		viewHolder = (MenuItemRowHolder) MenuItemTableActivity.createViewHolder(convertView);
        	}
        }
        
        // text
		viewHolder.nameLabel.setText(currentItem.displayName);			
		viewHolder.descriptionLabel.setText(currentItem.desc);	
		
		// setLines(2) pins both the minimum and maximum to two lines. Without the restore in the
		// else branch, a recycled row from these categories would keep exactly two lines.
		if (currentItem.category.contains("Breakfast") || currentItem.category.contains("KidsMeal") || currentItem.category.equals("Pizza"))
		{
			viewHolder.descriptionLabel.setLines(2);
		}
		else
		{
			viewHolder.descriptionLabel.setMinLines(descriptionMinLines);
			viewHolder.descriptionLabel.setMaxLines(descriptionMaxLines);
		}

		// nutrition		
		if (currentItem.flags.contains("$6Grams"))
		{
			SubwayApplication.loadImage(
				viewHolder.sixGramsIcon,  
				Localizer.translate("six_grams_of_fat", "six_grams_of_fat"));
			viewHolder.sixGramsIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.sixGramsIcon.setImageResource(0);
			// Resource 0 clears the icon, and INVISIBLE keeps its space so the row layout does not
			// shift.
			viewHolder.sixGramsIcon.setVisibility(View.INVISIBLE);
		}
		
		// Fills the translated pattern with the calorie count, e.g. "350 calories".
		viewHolder.caloriesLabel.setText(
			String.format(
				Localizer.translate("%s calories", "%s calories"), 
				String.valueOf(currentItem.calories)));
		
		// tags	
		viewHolder.cellLayout.setTag(currentItem);
		viewHolder.imageView.setTag(currentItem);
		
		// Buttons, price labels and extra labels share one tag per kind, while each slot gets its own.
		viewHolder.sizeButton1.setTag(Integer.valueOf(20));
		viewHolder.sizeButton2.setTag(Integer.valueOf(20));
		viewHolder.sizeButton3.setTag(Integer.valueOf(20));
		
		viewHolder.priceLabel1.setTag(Integer.valueOf(21));
		viewHolder.priceLabel2.setTag(Integer.valueOf(21));
		viewHolder.priceLabel3.setTag(Integer.valueOf(21));
		
		viewHolder.extraView1.setTag(Integer.valueOf(22));
		viewHolder.extraView2.setTag(Integer.valueOf(22));
		viewHolder.extraView3.setTag(Integer.valueOf(22));
		
		viewHolder.sizeLayout1.setTag(Integer.valueOf(11));
		viewHolder.sizeLayout2.setTag(Integer.valueOf(12));
		viewHolder.sizeLayout3.setTag(Integer.valueOf(13));

		// Variants come from the parent platter when one is set, otherwise from the activity's
		// variantFilter.
		List<MenuVariantEntity> variants = MenuItemTableActivity.parentPlatter == null ? 
			MenuItemTableActivity.variantFilter : 
			MenuItemTableActivity.parentPlatter.variants;
		
		MenuItemTableActivity.bindVariantButtons(
			convertView, 
			currentItem,
			MenuItemTableActivity.currentMenuItem, 
			MenuItemTableActivity.currentOrder.store, 
			variants,
			MenuItemTableActivity.searchFlags);		
		
		// images
		String imageName = OrderHelper.getImageName(currentItem);
		String wrapImageName = OrderHelper.getWrapImageName(SessionManager.menu, currentItem);
		// A non-empty wrap image takes precedence over the item's own image.
		imageName = TextUtils.isEmpty(wrapImageName) ? imageName : wrapImageName;		
	
		SubwayApplication.loadImage(viewHolder.imageView, imageName);
		String prop2ImageName = currentItem.overlayImage;				
		SubwayApplication.loadImage(viewHolder.overlayView, prop2ImageName);			

        return convertView;
	}

	@Override
	public Filter getFilter(){
		// Created once and reused for every later call.
		if (menuItemFilter == null) {
			menuItemFilter = new MenuItemFilter(this, (byte) 0);
		}

		return menuItemFilter;
	}
	
	/**
	 * Copies searchText into cachedSearchText and returns that copy.
	 */
	public final String getSearchText()
	{
		synchronized(cachedSearchText) 
		{
			cachedSearchText = searchText;
		}
			
		return cachedSearchText;
	}

	@Override
	public Object getItem(int position) {
		return (MenuItemEntity) menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onClick(View v) {

	}

}
