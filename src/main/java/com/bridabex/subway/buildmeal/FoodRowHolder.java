package com.bridabex.subway.buildmeal;

import android.widget.AbsListView;
import android.widget.ImageView;

import com.bridabex.subway.CustomImageView;

/**
 * Holder for row items in the build view
 * 
 */
final class FoodRowHolder {
    /**
     * The normal row layout
     */
    AbsListView.LayoutParams normalLayout;

    /**
     * The layout while it is a dressing item
     */
    AbsListView.LayoutParams dressingLayout;

    /**
     * The cached view of the food image
     */
    CustomImageView image;

    /**
     * The cached view of the quantity image
     */
    ImageView quantityImage;
}
