/*
 * Base screen for the My Subway tabs that keeps a three-button tab selector and a shared Edit/Done
 * button in step with whichever tab is showing. Subclasses must set their content view before
 * calling onCreate, because the selector buttons are looked up there, and they call
 * setActualActivity once their data is known. The tab buttons launch sibling screens through the
 * group activity unless that tab is already current. Edit mode lives in a static flag that list
 * adapters read directly, and each toggle ends in the subclass's clearCurrentActivity hook so the
 * content can redraw.
 */
package com.bridabex.subway.mysubway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.mysubway.favorites.FavoritesActivity;
import com.bridabex.subway.mysubway.pastorders.PastOrdersActivity;
import com.bridabex.subway.mysubway.stores.FavoriteStoresActivity;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.utility.Logger;

import java.util.List;

public abstract class MySubwayActivity extends SubwayActivity {

    /**
     * Shared by every My Subway screen and read by list adapters while binding rows; only
     * onEditButtonClick flips it, and refreshEditButton restyles the button from it.
     */
    public static boolean editMode = false;

    private Button favoritesButton;
    private Button pastOrdersButton;
    private Button storesButton;
    /**
     * Static, so the tab recorded by setActualActivity outlives a single screen instance;
     * onMySubwayButtonClick compares against it so tapping the visible tab does not relaunch it.
     */
    private static MySubwayTab actualActivity;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        favoritesButton = (Button) findViewById(R.id.btnMySubwayFavorites);
        pastOrdersButton = (Button) findViewById(R.id.btnMySubwayPastOrders);
        storesButton = (Button) findViewById(R.id.btnMySubwayStores);
    }

    public void onMySubwayButtonClick(final View view) {
        Logger.logVerbose("onMySubwayButtonClick");
        MySubwayGroupActivity activityGroup = MySubwayGroupActivity.getInstance();
        switch (view.getId()) {
            case R.id.btnMySubwayFavorites:
                if (MySubwayActivity.actualActivity != MySubwayTab.Favorites) {
                    activityGroup.launchActivity("FavoritesActivity", new Intent(this, FavoritesActivity.class));
                }
                break;

            case R.id.btnMySubwayPastOrders:
                if (MySubwayActivity.actualActivity != MySubwayTab.PastOrders) {
                    activityGroup.launchActivity("PastOrdersActivity", new Intent(this, PastOrdersActivity.class));
                }
                break;

            case R.id.btnMySubwayStores:
                if (MySubwayActivity.actualActivity != MySubwayTab.Stores) {
                    activityGroup.launchActivity("FavoriteStoresActivity", new Intent(this, FavoriteStoresActivity.class));
                }
                break;
        }
    }

    /***
     * Metodo que realiza 'selecciona' los botones del "MySubway" en su
     * actual forma visual para indicar al usuario el boton que fue presionado
     *
     * @param m MySubwayTab
     */
    public final void setActualActivity(final MySubwayTab m, boolean editVisible) {
        Utilities.getInstance().leaveBreadcrumb("MySubwayActivity", "setActualActivity", "opening  %s activity", m.toString());
        actualActivity = m;
        Logger.logVerbose(m.toString());
        setEditButtonVisible(editVisible);

        // Only the selected button gets a pressed drawable, and each button keeps its left, middle
        // or right edge shape. Favorites and Stores also restyle the Edit button to match
        // editMode, while PastOrders leaves it as it is.
        switch (actualActivity) {
            case Favorites:
                favoritesButton.setBackgroundResource(R.drawable.split_button_left_pressed);
                pastOrdersButton.setBackgroundResource(R.drawable.split_button_normal);
                storesButton.setBackgroundResource(R.drawable.split_button_right_normal);
                refreshEditButton();
                break;
            case PastOrders:
                favoritesButton.setBackgroundResource(R.drawable.split_button_left_normal);
                pastOrdersButton.setBackgroundResource(R.drawable.split_button_pressed);
                storesButton.setBackgroundResource(R.drawable.split_button_right_normal);
                break;
            case Stores:
                favoritesButton.setBackgroundResource(R.drawable.split_button_left_normal);
                pastOrdersButton.setBackgroundResource(R.drawable.split_button_normal);
                storesButton.setBackgroundResource(R.drawable.split_button_right_pressed);
                refreshEditButton();
                break;
        }
    }

    public final void updateEditVisibility(List<?> list) {
        // Counts only non-null entries, so null padding rows such as the ones the favorites
        // adapter appends never make the Edit button appear; an empty or all-null list hides it.
        int total = 0;
        for (Object o : list) {
            if (o != null) {
                total++;
            }
        }
        setEditButtonVisible(total > 0);
    }

    private void setEditButtonVisible(boolean visible) {
        Button editButton = (Button) findViewById(R.id.edit_button);
        // Screens whose layout has no edit button are skipped without error.
        if (editButton != null) {
            if (visible) {
                editButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the header does not
                // shift when it hides.
                editButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void refreshEditButton() {
        Button editButton = (Button) findViewById(R.id.edit_button);
        if (editMode == false) {
            styleAsEdit(editButton);
        } else {
            styleAsDone(editButton);
        }
    }

    public void onEditButtonClick(final View view) {
        Logger.logVerbose("onEditButtonClick");
        Button editButton = (Button)view;
        if (editMode == false) {
            editMode = true;
            styleAsDone(editButton);
        } else {
            editMode = false;
            styleAsEdit(editButton);
        }

        // Lets the subclass redraw so rows pick up the new editMode; for example, favorites rows
        // swap their add and delete buttons.
        clearCurrentActivity();
    }

    private void styleAsDone(Button b)
    {
        b.setText(Localizer.translate("Done", "Done"));
        b.setBackgroundResource(R.drawable.yellow_button);
        b.setTextColor(getResources().getColor(R.color.Black));
    }

    private void styleAsEdit(Button b)
    {
        b.setText(Localizer.translate("Edit", "Edit"));
        b.setBackgroundResource(R.drawable.subway_button);
        b.setTextColor(getResources().getColor(R.color.White));
    }

    protected abstract void clearCurrentActivity();
}
