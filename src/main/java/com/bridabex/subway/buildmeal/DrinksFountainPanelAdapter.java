/*
 * Supplies the cells of a drink flavour grid for one menu item and turns taps on a cell's image
 * into quantity changes on the order. There are two order shapes: when stackedOrder is false, each
 * flavour is its own OrderMenuItemEntity in the shared orderMenuItems list; when true, flavours
 * are OrderFoodItemEntity entries inside one combo held in the activity's comboItemOne or
 * comboItemTwo, chosen by panelSlot. The collapsed flag sets the direction of a tap: while
 * collapsed a tap adds, while expanded it subtracts, and toggleCollapsed flips it. After each tap
 * the tapped cell is rebound in place and the activity's totals are refreshed.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.dao.OrderFoodItemDAO;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.utility.MenuSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DrinksFountainPanelAdapter extends BaseAdapter {
	private Context context;
	private List<FoodItemEntity> foodItems;
	/**
	 * In the non-stacked path this list is edited in place by taps. An entry stands for a flavour
	 * when its menu key matches and its first food item is that flavour.
	 */
	List<OrderMenuItemEntity> orderMenuItems;
	MenuItemEntity menuItem;
	boolean stackedOrder;
	int panelSlot;
	/**
	 * The combo for this panel, read from the activity at construction and written back to the
	 * activity's slot whenever it is created or cleared.
	 */
	OrderMenuItemEntity currentOrder;
	DrinksViewActivity activity;
	DrinksViewAdapter parentAdapter;
	private GridView gridView;
	private LayoutInflater inflater;
	private int cellSize;
	/**
	 * True means taps add and remove badges stay hidden; false means taps subtract.
	 */
	boolean collapsed = true;
	/**
	 * Upper bound on flavour units in a combo; the constructor sets it to at least 1.
	 */
	int maxQuantity = 1;
	boolean infoMode = false;
	private int displayMode;
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	Button doneButton;
	
	// Hides the grid rows whose image overlaps the done button.
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
						
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) { }
		
		// Only the last cell of each visible row is tested, stepping by four from firstIndex + 3.
		// For example, with positions 8 to 19 visible, cells 11, 15 and 19 are tested.
		@Override
		public void onScroll(
			AbsListView view, 
			int firstVisibleItem, 
			int visibleItemCount, 
			int totalItemCount)  			
		{			
			int rowItems = 4;	
			
			GridView grid = activity.drinksGrid;
			int lastIndex = grid.getLastVisiblePosition();
			int firstIndex = grid.getFirstVisiblePosition();
			
			for (int i=firstIndex + rowItems - 1; i<=lastIndex; i += rowItems)
			{
				View item = grid.getChildAt(i - firstIndex);
				
				
				if (item == null) continue;
				View imageView = item.findViewById(R.id.DrinkFountainPanelImage);
				if (imageView == null) continue;
				int[] rowBounds = getScreenBounds(doneButton);
				int[] panelBounds = getScreenBounds(imageView);
				// The cell is hidden unless the button lies wholly above or wholly below the
				// image. With the button spanning 900–960 and the image spanning 950–1040, neither
				// holds, so the cell is hidden.
				boolean inRange = 
					(!(rowBounds[0] < panelBounds[0] && rowBounds[1] < panelBounds[0])) &&
					(!(rowBounds[0] > panelBounds[1] && rowBounds[1] > panelBounds[1])); 
				
				if (inRange)
				{
					item.setVisibility(View.INVISIBLE);
				}
				else
				{
					item.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	
	/**
	 * The context must be a DrinksViewActivity, because it is cast to one and its grid, done
	 * button and combo slots are read here.
	 */
	public DrinksFountainPanelAdapter(
		Context context, 
		List<FoodItemEntity> foodItems,		
		List<OrderMenuItemEntity> orderMenuItems,
		MenuItemEntity menuItem,
		boolean stackedOrder,
		int panelSlot,
		DrinksViewAdapter parentAdapter,
		boolean infoMode,
		int displayMode
		) 
	{
		this.context = context;	
		this.infoMode = infoMode;
		activity = (DrinksViewActivity) this.context;
		// addPadding later appends nulls to whatever list this filtering returns.
		this.foodItems = (List<FoodItemEntity>) ItemExceptionHelper.filterEnabled(foodItems, SessionManager.getCurrentStore());
		this.orderMenuItems = orderMenuItems;
		this.menuItem = menuItem;
		this.stackedOrder = stackedOrder;
		this.panelSlot = panelSlot;
		this.currentOrder = panelSlot == 1 ? activity.comboItemOne : activity.comboItemTwo;
		this.parentAdapter = parentAdapter;
		doneButton = (Button) ((DrinksViewActivity) this.context).findViewById(R.id.fountain_panel_done_button);
		gridView = activity.drinksGrid;
		gridView.setOnScrollListener(scrollListener);
		// A packageQuantity below 1, including 0, still gives a limit of 1.
		maxQuantity = (int) Math.max(menuItem.packageQuantity, 1);
		this.displayMode = displayMode;
		
		int cellCap = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels / 8;
		// One eighth of the screen width less 10dp: on a 1600px screen at density 2 this is 200 −
		// 20 = 180px.
		cellSize = (int) (cellCap  - TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
		
		inflater = (LayoutInflater) this.context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// This must run after foodItems is assigned and before the grid first asks for getCount.
		addPadding();
	}
	
	// Appends a row of empty cells when the items fill complete rows of four.
	private void addPadding()
	{
		// For example, 8 items give 4 nulls (12 cells) and 0 items give 4, while 7 items get none.
		int remainder = foodItems.size() % 4;
		int neededItems = remainder == 0 ? 4 : 0;
		for (int i=0; i<neededItems; i++)
		{
			foodItems.add(null);
		}
	}
	
	@Override
	public int getViewTypeCount() { return 2; }
	
	/**
	 * Null padding entries are type 1 (spacer) and flavours are type 0, which keeps recycled views
	 * from crossing between the two layouts.
	 */
	@Override
	public int getItemViewType(int position) 
	{
		FoodItemEntity item = (FoodItemEntity)getItem(position); 
		int type = item == null ? 1 : 0;
		return type;
	}

	@Override
	public int getCount() { return foodItems.size(); }

	@Override
	public Object getItem(int position) { return foodItems.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final FoodItemEntity foodItem = foodItems.get(position);
		final int type = this.getItemViewType(position);
		
		if (convertView == null) 
		{
			if (type == 0) 
			{
				convertView = inflater.inflate(R.layout.drinks_fountain_panel_row, null);
			}
            else if (type == 1) 
            {
            	convertView = inflater.inflate(R.layout.drinks_fountain_panel_extraspace, null);
            	View space = convertView.findViewById(R.id.drinks_fountain_extraspace);
            	ViewGroup.LayoutParams params = space.getLayoutParams();
            	// The spacer is sized only when inflated, to 35dp high and one cell wide.
            	params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources().getDisplayMetrics());
            	params.width = cellSize;
            }
        }
		
		if (type == 0)
		{
			// Flavour cells are resized on every bind because a recycled view may come from
			// another grid.
			FrameLayout mainView = (FrameLayout) convertView.findViewById(R.id.drinks_fountain_panel_main);
			ViewGroup.LayoutParams frameParams = mainView.getLayoutParams();
			frameParams.height = cellSize;
			frameParams.width = cellSize;
			
			if (displayMode == MealMode.COOKIE)
			{
				TextView label = (TextView) convertView.findViewById(R.id.DrinkFountainPanelLabelCookie);
				label.setVisibility(View.VISIBLE);
				label.setText(foodItem.displayName);
			}
			
			ImageView btn = (ImageView) convertView.findViewById(R.id.DrinkFountainPanelBtnRemove);
			TextView countLabel = (TextView) convertView.findViewById(R.id.DrinkFountainPanelLabel);
			
			if (!infoMode)
			{
				int qty = 0;
				// Non-stacked: the count is the quantity of the first order line whose menu key
				// matches and whose first food item is this flavour.
				if (!stackedOrder)
				{
					for (OrderMenuItemEntity orderMenuItem : orderMenuItems)
					{
						if (orderMenuItem.menuItem.key.equals(menuItem.key))
						{
							if (orderMenuItem.orderFoodItems != null && orderMenuItem.orderFoodItems.size() > 0)
							{
								OrderFoodItemEntity item = orderMenuItem.orderFoodItems.get(0);
								if (item.foodItem.key.equals(foodItem.key))
								{
									qty = orderMenuItem.quantity;
									break;
								}
							}
						}
					}
				}
				else
				{
					// Stacked: the count is this flavour's quantity inside the panel's combo.
					if (currentOrder != null)
					{
						if (currentOrder.menuItem.key.equals(menuItem.key))
						{
							if (currentOrder != null && currentOrder.menuItem.key.equals(menuItem.key))
							{
								if (currentOrder.orderFoodItems != null)
								{
									for (OrderFoodItemEntity item : currentOrder.orderFoodItems)
									{
										if (item.foodItem.key.equals(foodItem.key))
										{
											qty = item.quantity;
											break;
										}
									}
								}
							}
						}
					}
				}
				
				// A count of 3 shows "x3"; a zero count shows a blank space.
				if (qty > 0)
				{
					countLabel.setText("x" + qty);
				}
				else
				{
					countLabel.setText(" ");
				}			
				
				// The remove badge appears only when the panel is expanded and the flavour is
				// present, sized to half a cell.
				if (!collapsed)
				{
					if (qty > 0)
					{
						btn.getLayoutParams().height = cellSize / 2;
						btn.getLayoutParams().width = cellSize / 2;
						btn.setVisibility(View.VISIBLE);	
					}
					else
					{
						btn.setVisibility(View.INVISIBLE);	
					}
				}
				else
				{
					btn.setVisibility(View.INVISIBLE);	
				}
			}
			else
			{
				countLabel.setText(" ");
				btn.setVisibility(View.INVISIBLE);	
			}
					
			ImageView image = (ImageView) convertView.findViewById(R.id.DrinkFountainPanelImage); 
			// Both tags go with the view into activity.infoClickFoodItem when in info mode.
			image.setTag(R.id.tag_food_item, foodItem);
			image.setTag(R.id.tag_menu_item, menuItem);
			SubwayApplication.loadImage(image, foodItem.imageName);			
			image.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{	
					if (!infoMode)
					{
						// Non-stacked tap: collapsed increments the matching line and expanded
						// decrements it; a line that reaches zero is queued for removal.
						if (!stackedOrder)
						{
							boolean isNewVariant = true;
							List<OrderMenuItemEntity> removableItems = new ArrayList<OrderMenuItemEntity>();
							for (OrderMenuItemEntity orderMenuItem : orderMenuItems)
							{
								if (orderMenuItem.menuItem.key.equals(menuItem.key))
								{
									if (orderMenuItem.orderFoodItems != null && orderMenuItem.orderFoodItems.size() > 0)
									{
										OrderFoodItemEntity item = orderMenuItem.orderFoodItems.get(0);
										if (item.foodItem.key.equals(foodItem.key))
										{
											isNewVariant = false;
											if (collapsed)
											{
												orderMenuItem.quantity++;					
											}
											else
											{
												orderMenuItem.quantity--;
												
												if (orderMenuItem.quantity == 0)
												{
													removableItems.add(orderMenuItem);
												}
											}
											
											break;
										}					
									}
								}
							}
							
							// Removal runs after the loop, since removing from orderMenuItems
							// while iterating over it would throw ConcurrentModificationException.
							for (OrderMenuItemEntity item : removableItems)
							{
								orderMenuItems.remove(item);
								OrderMenuItemDao dao = new OrderMenuItemDao();
								dao.delete(item);
							}
							
							// A tap on an absent flavour adds a new line of quantity 1 only while
							// collapsed; while expanded it changes nothing.
							if (isNewVariant && collapsed)
							{
								OrderFoodItemEntity item = new OrderFoodItemEntity();
								item.foodItem = foodItem;
								item.quantity = 1;		
								List<OrderFoodItemEntity> foodItems = new ArrayList<OrderFoodItemEntity>();
								foodItems.add(item);
								orderMenuItems.add(new OrderMenuItemEntity(menuItem, foodItems, 1));				
							}
							
							MenuSorter.sortOrderMenuItems(activity.orderItem.orderMenuItems);
							activity.updateTotals();

							
							// An emptied list forces adding mode, since there is nothing left to
							// remove.
							if (orderMenuItems.size() == 0)
							{
								collapsed = true;
							}
						}
						else
						{
							boolean canAdd = !(maxQuantity > 1 && !canAddMore());
								
							boolean addedVariant = false;
							if (currentOrder != null)
							{
								if (currentOrder.menuItem.key.equals(menuItem.key))
								{	
									if (maxQuantity > 0)
									{
										if (currentOrder.orderFoodItems != null && currentOrder.orderFoodItems.size() > 0)
										{
											List<OrderFoodItemEntity> removableItems = new ArrayList<OrderFoodItemEntity>();
											for (OrderFoodItemEntity item : currentOrder.orderFoodItems)
											{
												if (item.foodItem.key.equals(foodItem.key))
												{											
													addedVariant = true;
													
													// In a full combo, a collapsed tap on a present
													// flavour changes nothing, but addedVariant still
													// blocks the new-combo branch below.
													if (collapsed && canAddMore())
													{
														item.quantity++;
													}
													else
													{
														if (!collapsed)
														{
															item.quantity--;
															
															if (item.quantity == 0)
															{
																removableItems.add(item);
															}
														}
													}
												}
											}						
											
											// Deferred removal, for the same iteration reason as
											// in the non-stacked path.
											for (OrderFoodItemEntity item : removableItems)
											{
												currentOrder.orderFoodItems.remove(item);
												OrderFoodItemDAO doa = new OrderFoodItemDAO();
												doa.delete(item);
											}
											
											// A combo with no flavours left is deleted, cleared
											// from the activity's slot, and the panel returns to
											// adding mode.
											if (currentOrder.orderFoodItems.size() == 0)
											{
												OrderMenuItemDao dao = new OrderMenuItemDao();
												dao.delete(currentOrder);
												currentOrder = null;
												
												if (panelSlot == 1)
												{
													activity.comboItemOne = null;
												}
												else
												{
													activity.comboItemTwo = null;
												}
												
												collapsed = true;
											}
										}
																
										if (!addedVariant)
										{
											if (collapsed && canAddMore())
											{
												OrderFoodItemEntity item = new OrderFoodItemEntity();
												item.foodItem = foodItem;
												item.quantity = 1;		
												currentOrder.orderFoodItems.add(item);
												addedVariant = true;
											}
										}
									}		
								}
							}
							
							if (maxQuantity == 1 && !addedVariant && collapsed || (maxQuantity > 0 && !addedVariant && collapsed && canAddMore()))
							{
								
								OrderFoodItemEntity item = new OrderFoodItemEntity();
								item.foodItem = foodItem;
								item.quantity = 1;		
								List<OrderFoodItemEntity> foodItems = new ArrayList<OrderFoodItemEntity>();
								foodItems.add(item);
								currentOrder = new OrderMenuItemEntity(menuItem, foodItems, 1);				
								
								if (panelSlot == 1)
								{
									activity.comboItemOne = currentOrder;
								}
								else
								{
									activity.comboItemTwo = currentOrder;
								}
							}
							
							parentAdapter.notifyDataSetChanged();
							
							if (!canAddMore() && canAdd)
							{
								parentAdapter.hideFlavorPanel();
							}
							
							activity.clearCurrentActivity();
							activity.updateTotals();
						}
						
						GridView drinksGrid = activity.drinksGrid;
						
						int firstVisible = drinksGrid.getFirstVisiblePosition();
						int lastVisible = drinksGrid.getLastVisiblePosition();
						
						// Only the tapped cell is rebound, by passing its existing child view back
						// to getView. The cell is found by reference identity with the tapped
						// flavour.
						for (int i=firstVisible; i<=lastVisible; i++)
						{
							Object item = drinksGrid.getItemAtPosition(i);
						    if (foodItem == item) 
						    {
						        final View view = drinksGrid.getChildAt(i - firstVisible);
						        drinksGrid.getAdapter().getView(i, view, drinksGrid);
						        break;
						    }
						}
					}
					else
					{
						activity.infoClickFoodItem(v);
					}
				}
		    });
		}

		return convertView;
	}
	
	/**
	 * The units held are the sum of the flavour quantities times the combo quantity. For example,
	 * 1 + 1 flavours in a combo of quantity 1 against a limit of 2 gives 2 ≥ 2, so no more can be
	 * added; no combo, or no flavour list, allows adding.
	 */
	final boolean canAddMore()
	{
		boolean canAddMore = true;
		if (currentOrder != null)
		{
			if (currentOrder.orderFoodItems != null)
			{
				int multiplier = currentOrder.quantity;
				int logicalQty = 0;
				for (OrderFoodItemEntity item : currentOrder.orderFoodItems)
				{
					logicalQty += item.quantity;
				}
								
				if (logicalQty * multiplier >= maxQuantity)
				{
					canAddMore = false;
				}
			}
		}	
		
		return canAddMore;
	}
	
	/**
	 * Collapsing is always allowed. Expanding is allowed only when something can be removed: a
	 * non-empty list, or a combo holding at least one flavour.
	 */
	public void toggleCollapsed()
	{ 
		if (!stackedOrder)
		{
			if (!collapsed || orderMenuItems.size() != 0)
			{
				collapsed = !collapsed;
				this.notifyDataSetChanged();
			}
		}
		else
		{
			if (!collapsed || !(currentOrder == null || (currentOrder != null && (currentOrder.orderFoodItems == null || currentOrder.orderFoodItems.size() == 0))))
			{
				collapsed = !collapsed;
				this.notifyDataSetChanged();
			}
		}
	}
	
	public boolean isExpanded(){ return !collapsed; }
	
	@Override
    protected void finalize()
	{
		imageCache.clear();
    }
	
	/**
	 * Returns [top, bottom] in screen pixels, reusing the location array.
	 */
	static int[] getScreenBounds(View view) {
	    final int[] location = new int[2];
	    view.getLocationOnScreen(location);
	    final int top = location[1];
	    final int bottom = top + view.getHeight();
	    location[0] = top;
	    location[1] = bottom;
	    return location;
	}
}
