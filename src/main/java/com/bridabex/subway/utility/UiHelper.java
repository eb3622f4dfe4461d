/*
 * Static view helpers. Dates are labelled by how long ago they were, and a quantity row is shown
 * or hidden from an order item. Surplus child views are trimmed, and the nutrition screen is
 * opened with its data passed through static fields on the target activity.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.buildmeal.NutritionalActivity;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.SettingsStore;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class UiHelper
{
    private static boolean enabled = false;

    // elapsed-time limits for showing the time of day, then the weekday
    private static long dayMillis = 84600000L;
    private static long recentMillis = 423000000L;

  
    public static String formatRelativeDate(Date date) 
    {
        String out;
        // Future dates give a negative elapsed time and so fall into the time-of-day case.
        // Example: 2 hours ago gives "h:mm a", 3 days (259,200,000 ms) gives the weekday name, 10
        // days gives the date.
        long elapsed = (new Date()).getTime() - date.getTime();
        if(elapsed < dayMillis)
        {
            // The locale's formatter keeps its language, which still names weekdays and AM/PM
            // after the pattern is replaced.
            SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, SettingsStore.getInstance().getLocale());
            format.applyPattern("h:mm a");
            out = format.format(date);
        }
        else if (elapsed < recentMillis)
        {
            SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, SettingsStore.getInstance().getLocale());
            format.applyPattern("EEEE");
            out = format.format(date);
        }
        else //returns "M/d/yy"
        {
            SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, SettingsStore.getInstance().getLocale());
            // The pattern itself goes through Localizer, so a translation can reorder the date
            // fields.
            format.applyPattern(Localizer.translate("M/d/yy", "M/d/yy"));
            out = format.format(date);
        }
        return out;
    }

    public static void bindQuantity(OrderMenuItemEntity ime, View root, boolean asEdit, boolean isCalories, DecimalFormat decimalFormat)
    {
        TextView header = (TextView) root.findViewById(R.id.order_text_quantity);
        TextView display = (TextView) root.findViewById(R.id.order_text_quantity_value);

        root.findViewById(R.id.quantity_stepper).setVisibility(asEdit ? View.VISIBLE : View.INVISIBLE);

        // Header and value appear only for quantities above 1: quantity 3 gives the header with an
        // orange "x3" and the total price or calories.
        if (ime.quantity > 1)
        {
            header.setVisibility(View.VISIBLE);
            display.setVisibility(View.VISIBLE);

            header.setText(Html.fromHtml(Localizer.translate("Quantity:", "Quantity:") + "(<font color=\"#FF6600\" >x" + ime.quantity +"</font>)"));
            // Calories read like "680 cal" in green; prices are "$" plus the caller's
            // decimalFormat output in black.
            display.setText(isCalories ? "" + ime.totalCalories + " cal" : "$" + decimalFormat.format(ime.totalPrice));
            display.setTextColor(isCalories ? SubwayApplication.getAppResources().getColor(R.color.RGB_SUBWAY_GREEN) : Color.BLACK);
        }
        else
        {
            header.setVisibility(View.GONE);
            display.setVisibility(View.GONE);
        }
    }

	public static void trimChildren(ViewGroup parent, int totalItemCount) 
	{
        if (parent == null) return;
        // Example: 5 children with totalItemCount 3 removes the views at indexes 3 and 4; a null
        // parent or 3 or fewer children changes nothing.
        if (parent.getChildCount() <= totalItemCount) return;
		parent.removeViews(totalItemCount, parent.getChildCount() - totalItemCount);
	}

	public static boolean isEnabled() { return enabled; }

    /**
     * Button listener of Utilities.showDiscardDialog: a click on Discard calls onDiscardSelected.
     */
    public static abstract class DiscardClickListener implements DialogInterface.OnClickListener
    {
        public abstract void onDiscardSelected();

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The button index is ignored, so this listener belongs only on the discard button.
            onDiscardSelected();
        }
    }

    public static void clearFocus(Window window)
    {
        View view = window.getCurrentFocus();
        if (view != null) view.clearFocus();
    }

    public static void openNutritionalActivity(Activity activity, MenuItemEntity parentMenu, FoodItemEntity ingredient)
    {
        Intent show = new Intent().setClass(activity, NutritionalActivity.class);

        // The entities travel in static fields, not Intent extras, so they must be set before
        // startActivity for the new screen to read them.
        NutritionalActivity.foodItem = ingredient;
        NutritionalActivity.menuItem = parentMenu;
        activity.startActivity(show);
        activity.overridePendingTransition(R.anim.price_and_calories_translate_down_to_up, R.anim.price_and_calories_stay_in_place);
    }
}
