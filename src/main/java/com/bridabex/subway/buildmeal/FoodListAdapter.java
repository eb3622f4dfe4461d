package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bridabex.subway.CustomImageView;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.OrderFoodItemEntity;

/**
 * Adapter for the food item rows of the build view.
 * 
 */

public final class FoodListAdapter extends ArrayAdapter<OrderFoodItemEntity> {
    final BuildViewActivity activity;

    OrderFoodItemEntity currentItem;

    /**
     * The adapter is backed by activity.displayedItems itself, so changes to that list show after
     * notifyDataSetChanged.
     */
    public FoodListAdapter(BuildViewActivity activity, Context context) {
        super(context, R.layout.build_view_row, activity.displayedItems);
        this.activity = activity;
    }

    /**
     * Without bread, while only breads are listed and not a platter build, the row count comes from
     * getBreadItems. getView still reads displayedItems by position, so those rows are the
     * first ones in that list.
     */
    @Override
    public final int getCount() {
        return activity.hasBread || !activity.breadPending
                || activity.isPlatterBuild ? super.getCount()
                : activity.getBreadItems().size();
    }

    @Override
    public final View getView(int position, View convertView,
            ViewGroup parent) {
        currentItem = activity.displayedItems.get(position);
        FoodRowHolder rowHolder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.build_view_row, parent, false);

            rowHolder = new FoodRowHolder();
            rowHolder.image = (CustomImageView) convertView
                    .findViewById(R.id.ivBuild_View_BuildSubPicture);
            rowHolder.quantityImage = (ImageView) convertView
                    .findViewById(R.id.ivBuild_View_qtyImage);
            // The inflated row's params are kept as the normal size. The dressing size keeps the
            // width and divides the height by 1.33, so 133 px becomes 100.
            rowHolder.normalLayout = (AbsListView.LayoutParams) convertView
                    .getLayoutParams();
            rowHolder.dressingLayout = new AbsListView.LayoutParams(
                    rowHolder.normalLayout.width,
                    (int) (rowHolder.normalLayout.height / 1.33));

            convertView.setTag(rowHolder);

            // Forwards every row touch to the image so its touch handler runs. Returning false
            // leaves the event for the row as well.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    v.findViewById(R.id.ivBuild_View_BuildSubPicture)
                            .dispatchTouchEvent(event);

                    return false;
                }
            });
        } else {
            rowHolder = (FoodRowHolder) convertView.getTag();
        }

        // Dressing rows, except keys starting with "FI-0064", use the shorter layout. Setting the
        // layout on every bind resets a recycled row.
        if (currentItem.foodItem.category2.equalsIgnoreCase("Dressing")
                && !currentItem.foodItem.key.startsWith("FI-0064")) {
            convertView.setLayoutParams(rowHolder.dressingLayout);
        } else {
            convertView.setLayoutParams(rowHolder.normalLayout);
        }

        convertView.invalidate(0, 0,
                convertView.getLayoutParams().height,
                convertView.getLayoutParams().height);

        // The touch and click handlers read the position from this tag to find the row.
        rowHolder.image.setTag(position);

        SubwayApplication.loadImage(rowHolder.image,
                currentItem.foodItem.imageName);


        activity.updateQuantityImage(rowHolder.quantityImage,
                currentItem.quantityStyle, currentItem.foodItem, currentItem);

        rowHolder.image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Handled here only while the list scrolls by itself (the list then hands taps to
                // the row); otherwise the click listener takes the tap. Up counts as a tap and
                // consumes the event; a move sends message 27 to the scroller.
                if (!activity.listScroller.isScrollingStopped()) {

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        activity.onFoodItemClicked((View) v.getParent(),
                                (Integer) v.getTag());

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        activity.listScroller.sendEmptyMessage(27);

                        break;
                    }
                }

                return false;
            }
        });

        rowHolder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                
                activity.onFoodItemClicked((View) v.getParent(),
                        (Integer) v.getTag());

            }
        });

        // Zero-quantity items that have flags may play their ingredient audio (once per item).
        if ((currentItem != null ? currentItem.quantity : 0) == 0
                && currentItem.foodItem.flags != null) {
            activity.playIngredientAudio(currentItem.foodItem);
        }

        return convertView;
    }
}
