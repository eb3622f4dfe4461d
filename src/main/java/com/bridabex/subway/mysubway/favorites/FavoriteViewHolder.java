package com.bridabex.subway.mysubway.favorites;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of one favorites_listview_row. FavoritesAdapter looks them up once per row and stores the
 * holder as the row's tag; the FavoriteItemBase subclasses bind the favorite through it.
 */
final class FavoriteViewHolder {
    final FavoritesAdapter adapter;
    FavoriteItem favorite;
    ImageView expandIcon;
    Button deleteButton;
    Button addOrderButton;
    LinearLayout instructionsLayout;
    TextView instructionsText;
    TextView descriptionText;
    TextView nameText;
    TextView mainValueText;
    TextView subValueText;
    RelativeLayout wrappedLayout;
    View totalDivider;
    LinearLayout extrasLayout;
    LinearLayout mealItemsLayout;
    View wrappedSubImage;
    LinearLayout detailedContent;
    TextView mealTotalText;
    View orderItemView;
    View hubView;
    View noMealView;
    View footerView;

    FavoriteViewHolder(final FavoritesAdapter adapter) {
        this.adapter = adapter;
    }
}
