package com.bridabex.subway.myorder;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.OrderMenuItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents order menu items in a grid, with spacers to center partial rows.
 */
public final class OrderItemGridAdapter extends BaseAdapter {
	private List<OrderMenuItemEntity> orderItems;
	LayoutInflater inflater;
	private Context context;
	private List<Object> gridItems;
	private int columns;
	private int screenWidth;
	private int cellWidth;

	public OrderItemGridAdapter(Context context, List<OrderMenuItemEntity> orderItems, int columns) {
		this.context = context;
		this.orderItems = orderItems;
		this.gridItems = new ArrayList<Object>();
		
		this.columns = columns;
		
		// Precalc the cellWidth used in the getView method below.
		this.screenWidth = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels;
		// Half the screen is shared among the columns, less 10px. Example: 1080px and 3 columns
		// give 1080 / 6 - 10 = 170.
		this.cellWidth = screenWidth / (2 * columns) - 10;

		// notifyDataSetChanged precaches items used in getItem (below).
		notifyDataSetChanged();

		inflater = (LayoutInflater)this.context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Indicates how many cells associated with this adapter.
	 */
	@Override
	public final int getCount() {
		return gridItems.size();
	}

	/**
	 * Returns the order menu item or spacer for a given position.
	 */
	@Override
	public final Object getItem(int position) {
		return gridItems.get(position);
	}

	/**
	 * Returns the unique ID associated with the given position.
	 */
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	/**
	 * We need to override this to add the spacers used for centering
	 * groups of pictures in their rows.
	 */
	@Override
	public final void notifyDataSetChanged() {
		// Initialize gridItems by copying all items from orderItems. Then we'll
		// add spacers as needed.
		gridItems.clear();
		gridItems.addAll(orderItems);
		
		// Find if we're have missing items and spacers in our data set.
		int rows = gridItems.size() / columns;
		int lastRowCount = gridItems.size() % columns;
		// Spacers are plain Objects inserted at the start of the last row to push partial items
		// toward the center. For 5 columns: 1 item gets 2 spacers, and 2 or 3 items get 1. For 3
		// columns, 1 item gets 1. A full last row or one short by a single item gets none.
		if (columns - lastRowCount > 1) {
			int insertIndex = columns * rows;
			if (lastRowCount == 1) {
				gridItems.add(insertIndex, new Object());
				if (columns == 5) {
					gridItems.add(insertIndex + 1, new Object());
				}
			} else if (lastRowCount == 2) {	        			    	
				gridItems.add(insertIndex, new Object());
			} else if (lastRowCount == 3 && columns == 5) {	
				gridItems.add(insertIndex, new Object());
			}
		}
		
		// Let the superclass notify observers.
		super.notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// Check to see if we can reuse the previous cell...
		View gridCell;
		ViewHolder holder = null;
		if (convertView == null) {
			gridCell = inflater.inflate(R.layout.generic_two_columns_selction_row, null);
			
			// If we're creating a new cell, we probably want to flag for reuse.
			holder = new ViewHolder();
			holder.layoutParams = ((FrameLayout)gridCell.findViewById(
				R.id.TwoColumnsSelectionPanelFrame)).getLayoutParams();
			holder.labelView = (TextView)gridCell.findViewById(R.id.TwoColumnsSelectionPanelLabel);
			holder.capView = (ImageView)gridCell.findViewById(R.id.TwoColumnsSelectionPanelImageCap);
			holder.imageView = (ImageView)gridCell.findViewById(R.id.TwoColumnsSelectionPanelImage);
			gridCell.setTag(holder);
		} else {
			// We're reusing an existing cell...
			gridCell = convertView;
			holder = (ViewHolder)gridCell.getTag();
		}
		
		// Make sure the object at this layer is really a menu item.
		if(!(getItem(position) instanceof OrderMenuItemEntity)) {
			// INVISIBLE keeps the spacer's cell space, so the row stays shifted.
			gridCell.setVisibility(View.INVISIBLE);
		} else {
			// A recycled spacer cell was left invisible.
			gridCell.setVisibility(View.VISIBLE);
			OrderMenuItemEntity orderMenuItem = (OrderMenuItemEntity)getItem(position);
			
			// Make sure that we precalculate all cells in the row so that we
			// know how high it needs to be...
			ViewGroup.LayoutParams params = holder.layoutParams;
			double ratio = .55;
			// All real items in this row are measured, so every cell in the row gets the same
			// height. Images scale to .55, shrunk further to fit cellWidth. Example: 400x300 in a
			// 170px cell gives 170 / 220 ≈ .773 and a height of 127.
			int firstRowItem = (position / columns) * columns;
			int lastRowItem = Math.min(firstRowItem + columns, gridItems.size());
			int height = 0;
			for (int i = firstRowItem; i < lastRowItem; i++) {
				if (getItem(i) instanceof OrderMenuItemEntity) {
					OrderMenuItemEntity menuItem = (OrderMenuItemEntity)getItem(i);
					BitmapFactory.Options options = SubwayApplication.getBitmapOptions(menuItem.menuItem.imageName);
					
					double sRatio = Math.min(1, cellWidth / (ratio * options.outWidth));
					height = Math.max(height, (int)(ratio * options.outHeight * sRatio));
				}
			}
			
			params.height = height;
			// params and holder.layoutParams are the same object, so both writes land on the
			// frame.
			holder.layoutParams.width = cellWidth;
			
			// Populate the label at the top of the cell with the quantity.
			if(orderMenuItem.quantity > 1) {
			    holder.labelView.setText("x" + orderMenuItem.quantity);
			} else {
			    holder.labelView.setText("");
			}
			
			// Handle rendering as the cap for the drink (note that it's right
			// over the top of the image for the drink), using the overlay
			// image of the drink's food item.
			if(orderMenuItem.menuItem.category2.equals("Fountain")) {
			    // The cap is drawn only when exactly one food item is present.
			    if(orderMenuItem.orderFoodItems != null && orderMenuItem.orderFoodItems.size() == 1) {
    			    SubwayApplication.loadImage(holder.capView,
    			            orderMenuItem.orderFoodItems.get(0).foodItem.overlayImage, true);
    			    holder.capView.setVisibility(View.VISIBLE);
			    } else {
			        holder.capView.setVisibility(View.INVISIBLE);
			    }
			} else {
		        holder.capView.setVisibility(View.INVISIBLE);
			}

			SubwayApplication.loadImage(holder.imageView,
			        orderMenuItem.menuItem.imageName);
		}

		return gridCell;
	}
}
