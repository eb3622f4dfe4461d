/*
 * Routes taps on the bar buttons by view tag: the price and calories tags open the price and
 * calorie view for the current menu item, and any other non-null tag is used as a category name to
 * scroll the list.
 */
package com.bridabex.subway.buildmeal;

import android.view.View;

/**
 * Click listener for the price, calories and category buttons.
 * 
 */
public final class BarButtonListener implements View.OnClickListener {
    final BuildViewActivity activity;

    public BarButtonListener(BuildViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String tag = (String) v.getTag();

        if (tag != null) {

            if (tag.equals("PriceButton") || tag.equals("CaloriesButton")) {
                // Inside this branch only the calories tag sets the salad flag.
                boolean isSalad = !tag.equals("PriceButton");
                DrinkOrderHandler.openPriceAndCalorieView(activity, true,
                        isSalad, null, null, BuildViewActivity.currentMenuItem2);
            } else {
                // Category scrolling waits until a bread is chosen, unless this is a platter
                // build.
                if (activity.isPlatterBuild
                        || !activity.selectedBreadName.equalsIgnoreCase("")) {
                    activity.scrollToCategory(tag);

                }
            }
        }

    }
}
