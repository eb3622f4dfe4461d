/*
 * Shows the order's menu lines as a grid of tappable images, where each tap takes one unit off
 * that line. items starts empty: notifyDataSetChanged fills it from orderItem.orderMenuItems and
 * pads the last row with plain Object placeholders, so the grid shows nothing before the first
 * call. getView renders placeholders as invisible cells. The tap handler saves the change through
 * OrderMenuItemDao, then has the DrinksViewActivity context refresh its cartAdapter and totals.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.dao.OrderMenuItemDao;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class OrderSelectionAdapter extends BaseAdapter {
	
	Context context;
	OrderItemEntity orderItem;
	private List<Object> items;
	private static int defaultColumns = 5;
	private int columns;
	private int screenWidth;
	private int cellWidth;
	LayoutInflater inflater;
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	
	public OrderSelectionAdapter(Context context, OrderItemEntity orderItem, int columns) 
	{
		this.context = context;		
		this.orderItem = orderItem;		
		this.items = new ArrayList<Object>();
		// A non-positive column count falls back to 5.
		this.columns = columns > 0 ? columns : defaultColumns;
		
		screenWidth = SubwayApplication.getAppResources().getDisplayMetrics().widthPixels;
		// Half the per-column width less 10px: 1200px across 5 columns gives 1200 / 10 − 10 =
		// 110px.
		cellWidth = screenWidth / (this.columns * 2) - 10;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	
	
	@Override
	public int getCount() 
	{ 
		return items.size(); 
	}

	@Override
	public Object getItem(int position) 
	{ 
		return items.get(position); 
	}

	@Override
	public long getItemId(int position) 
	{ 
		return position; 
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		items.clear();
		items.addAll(orderItem.orderMenuItems);
		
		// Placeholders go in at rows * columns, the first slot of the partial last row, pushing
		// its real items right. With 5 columns and 6 lines, two placeholders go in at 5 and 6 and
		// the lone item lands in the third column. Full rows, or one missing cell, get none.
		int rows = items.size() / columns;
		int extras = items.size() % columns;
		int delta = columns - extras;
		if (delta > 1)
		{
			if (extras == 1)
			{
				items.add(rows * columns, new Object());
				if (columns == 5)
				{
					items.add(rows * columns + 1, new Object());
				}
			}
			else if (extras == 2)
			{
				items.add(rows * columns, new Object());		
			}
			else if (extras == 3 && columns == 5)
			{
				items.add(rows * columns, new Object());	
			}
		}
		
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.generic_two_columns_selction_row, null);
		}
		
		// Placeholders keep their grid slot but draw nothing; real items reset visibility because
		// the view may have been recycled from a placeholder.
		if (!(getItem(position) instanceof OrderMenuItemEntity))
		{
			convertView.setVisibility(View.INVISIBLE);
		}
		else
		{
			convertView.setVisibility(View.VISIBLE);
			final OrderMenuItemEntity item = (OrderMenuItemEntity) getItem(position);
			FrameLayout view = (FrameLayout) convertView.findViewById(R.id.TwoColumnsSelectionPanelFrame);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
			params.width = cellWidth;
		
			TextView label = (TextView) convertView.findViewById(R.id.TwoColumnsSelectionPanelLabel);
			if (item.quantity > 1)
			{
				label.setText("x" + item.quantity);
			}
			else
			{
				label.setText("");
			}
			
			ImageView imageCap = (ImageView) convertView.findViewById(R.id.TwoColumnsSelectionPanelImageCap);
			// A Fountain line with exactly one flavour shows that flavour's overlay image.
			if (item.menuItem.category2.equals("Fountain"))
			{
				if (item.orderFoodItems != null && item.orderFoodItems.size() == 1)
				{
					OrderFoodItemEntity foodItem = item.orderFoodItems.get(0);
					SubwayApplication.loadImage(imageCap, foodItem.foodItem.overlayImage, true);
					imageCap.setVisibility(View.VISIBLE);
				}
				else
				{
					imageCap.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				imageCap.setVisibility(View.INVISIBLE);
			}
					
			ImageView image = (ImageView) convertView.findViewById(R.id.TwoColumnsSelectionPanelImage); 
			// A Cookies line takes its image from its first food item, so it needs at least one.
			if (!item.menuItem.category2.equals("Cookies"))
			{
				SubwayApplication.loadImage(image, item.menuItem.imageName);	
			}
			else{
				SubwayApplication.loadImage(image, item.orderFoodItems.get(0).foodItem.imageName);
			}
			image.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{	
					// A line at zero is removed from the order and deleted; otherwise the reduced
					// quantity is saved.
					item.quantity--; 
					
					if (item.quantity == 0)
					{
						orderItem.orderMenuItems.remove(orderItem.orderMenuItems.indexOf(item));
						OrderMenuItemDao dao = new OrderMenuItemDao();
						dao.delete(item);
					}
					else
					{
						OrderMenuItemDao dao = new OrderMenuItemDao();
						dao.update(item);
					}
					
					// The context must be a DrinksViewActivity for this cast.
					DrinksViewActivity activity = ((DrinksViewActivity) context);
					activity.cartAdapter.notifyDataSetChanged();
					activity.updateTotals();
				}
		    });			
		}
		
		return convertView;
	}

	@Override
    protected void finalize()
	{
		imageCache.clear();
    }	
}
