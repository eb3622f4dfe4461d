package com.bridabex.subway.buildmeal;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.CustomImageView;

/**
 * Views of one menu_item_row, filled by MenuItemTableActivity.createViewHolder. Slot N (1 to 3)
 * holds one variant: its layout, round button, price label and extra (size name) label.
 */
public final class MenuItemRowHolder {
	public CustomImageView imageView;
	public ImageView overlayView;
	public ImageView sixGramsIcon;
	public TextView nameLabel;
	public TextView descriptionLabel;
	public TextView caloriesLabel;
	/** The info button; its tag is the row's menu item. */
	public View cellLayout;
	public View sizeLayout1, sizeLayout2, sizeLayout3;
	public Button sizeButton1, sizeButton2, sizeButton3;
	public TextView priceLabel1, priceLabel2, priceLabel3;
	public TextView extraView1, extraView2, extraView3;
}
