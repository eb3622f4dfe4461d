/*
 * Lists menu items for SplitMenuViewActivity, filling each row with a name, an ellipsized
 * description, a calorie line, an image and an optional badge. Rows are recycled. The row's touch
 * listener is added once at inflation, while the info button's touch listener and tag are replaced
 * on every bind. Both listeners check activity.menuHandler.isScrollingStopped, and while scrolling
 * is not stopped, touches are routed to the info button. This lets the button respond while the
 * list is still moving.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.CustomTextViewEllipsized;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.OrderHelper;

import java.util.List;

final class SplitMenuAdapter extends BaseAdapter {
    /**
     * The list is raw, and getView casts each entry to MenuItemEntity. Any other element type
     * fails there with a ClassCastException.
     */
    public SplitMenuAdapter(final SplitMenuViewActivity activity, Context context, List items) {
        super();
        this.activity = activity;

        this.context = context;
        this.items = items;
    }

    public final int getCount() {
        return this.items.size();
    }

    public final Object getItem(final int position) {
        return this.items.get(position);
    }

    public final long getItemId(final int position) {
        return position;
    }

    public final View getView(final int position, View row, final ViewGroup parent) {
        final MenuItemEntity menuItem = (MenuItemEntity) this.getItem(position);

        if (row == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.split_menu_view_row, null);

            // Added only when a row is first inflated. While the list scrolls by itself, it
            // forwards touches that land inside the info button to that button. It returns false so the row still
            // handles its own clicks.
            row.setOnTouchListener(new View.OnTouchListener() {
                public final boolean onTouch(final View view,
                                             final MotionEvent event) {
                    if (activity.menuHandler.isScrollingStopped()) {
                        return false;
                    }

                    final View infoButton = view.findViewById(R.id.split_menu_view_row_image_info);
                    Utilities.getInstance().dispatchTouchIfInside(infoButton, event);

                    return false;
                }
            });
        }

        final TextView nameView = (TextView) row.findViewById(R.id.split_menu_view_row_title);
        nameView.setText(menuItem.displayName);

        final CustomTextViewEllipsized descView = (CustomTextViewEllipsized) row
                .findViewById(R.id.split_menu_view_row_desc);
        // Ellipsizing is switched on before the text is set, and the description is capped at six
        // lines.
        descView.ellipsizeEnabled = true;
        descView.setText(menuItem.desc);
        descView.setMaxLines(6);

        final TextView caloriesView = (TextView) row.findViewById(R.id.split_menu_view_row_calories);
        // A zero in nutrition.calories shows the translated "Calories may vary". Otherwise
        // menuItem.calories goes through String.valueOf into the %s slot of the translated
        // pattern.
        caloriesView.setText(menuItem.nutrition.calories == 0.0 ? Localizer.translate(
                "Calories may vary", "Calories may vary") : String.format(
                Localizer.translate("%s calories", "%s calories"),
                String.valueOf(menuItem.calories)));

        final ImageView imageView = (ImageView) row.findViewById(R.id.split_menu_view_row_image);
        SubwayApplication.loadImage(imageView, OrderHelper.getImageName(menuItem));

        final ImageView fatImageView = (ImageView) row
                .findViewById(R.id.split_menu_view_row_image_6gramsfat);
        // The badge image loads only for items whose flags contain "$6Grams". Otherwise the
        // drawable is cleared, because a recycled row could still show the previous item's badge.
        if (menuItem.flags.contains("$6Grams")) {
            SubwayApplication.loadImage(
                    fatImageView,
                    Localizer.translate("six_grams_of_fat",
                            "six_grams_of_fat"));
        } else {
            fatImageView.setImageDrawable(null);
        }

        final View infoButton = row.findViewById(R.id.split_menu_view_row_image_info);
        // The tag is reset on every bind so that a recycled row's info button carries this
        // position's menu item, not an earlier one.
        infoButton.setTag(menuItem);
        // setOnTouchListener replaces the listener from any earlier bind, so each button holds
        // only one touch listener.
        infoButton.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(final View view,
                                         final MotionEvent event) {
                // Handled here only while the list scrolls by itself; otherwise the click
                // listener takes the tap. Returning false leaves the touch unconsumed.
                if (!activity.menuHandler.isScrollingStopped()) {
                    activity.onInfoClick(view);
                }

                return false;
            }
        });

        return row;
    }

    /**
     * Read by both touch listeners for menuHandler and onInfoClick.
     */
    final SplitMenuViewActivity activity;

    private Context context;
    private List<MenuItemEntity> items;
}
