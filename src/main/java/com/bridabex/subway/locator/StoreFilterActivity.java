/*
 * Lets the user toggle seven store filters, each a bit in the static filterFlags mask, which
 * outlives any one instance. onResume mirrors the mask onto the checkboxes, each switch handler
 * flips one bit, and leaving by Done or Back saves the mask to SettingsStore and then closes with
 * a slide-down animation.
 */
package com.bridabex.subway.locator;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.Logger;

/**
 * Activity to host store filter settings view
 */
public class StoreFilterActivity extends SubwayActivity {
    /**
     * The bits are: 1 open now, 2 open 24 hours, 4 drive-thru, 8 breakfast all day, 16 delivery,
     * 32 favourite and 64 app friendly. The mask starts at 0 and is not read back from
     * SettingsStore here.
     */
    static int filterFlags = 0;

    private CheckBox openNowSwitch;
    private CheckBox open24HrsSwitch;
    private CheckBox favoriteSwitch;
    private CheckBox driveThruSwitch;
    private CheckBox appFriendlySwitch;
    private CheckBox breakfastAllDaySwitch;
    private CheckBox deliverySwitch;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.store_filter_view);
		
		Localizer.getInstance().translateActivity(this);
		
        openNowSwitch = ((CheckBox) findViewById(R.id.store_filter_open_now_switch));
        open24HrsSwitch = ((CheckBox) findViewById(R.id.store_filter_open_24_hour_switch));
        favoriteSwitch = ((CheckBox) findViewById(R.id.store_filter_favorite_switch));
        appFriendlySwitch = ((CheckBox) findViewById(R.id.store_filter_app_friendly_switch));
        driveThruSwitch = ((CheckBox) findViewById(R.id.store_filter_drive_thru_switch));
        breakfastAllDaySwitch = ((CheckBox) findViewById(R.id.store_filter_breakfast_all_day_switch));
        deliverySwitch = ((CheckBox) findViewById(R.id.store_filter_delivery_switch));

	}

	@Override
	public void onResume() {
		super.onResume();

        Logger.logVerbose("onResume: filterFlags: %d", filterFlags);
		overridePendingTransition(R.anim.price_and_calories_translate_down_to_up,
			R.anim.price_and_calories_stay_in_place);

        // Set switches according to state.
        openNowSwitch.setChecked((filterFlags & 1) != 0);
		// Each checkbox shows its own bit, so the mask 5 checks only Open Now and Drive-Thru.
		open24HrsSwitch.setChecked((filterFlags & 2) != 0);
        favoriteSwitch.setChecked((filterFlags & 32) != 0);
        appFriendlySwitch.setChecked((filterFlags & 64) != 0);
        driveThruSwitch.setChecked((filterFlags & 4) != 0);
        breakfastAllDaySwitch.setChecked((filterFlags & 8) != 0);
        deliverySwitch.setChecked((filterFlags & 16) != 0);
	}
	
	public void doneAction(View v) {
        Logger.logVerbose("doneAction, filterFlags: %d", filterFlags);

        // The mask is written even when it has not changed.
        SettingsStore.getInstance().setStoreFilter(filterFlags);

        finish();
	}
	
	@Override
	public void onBackPressed() {
        Logger.logVerbose("onBackPressed");

		// Back saves just like Done, so there is no way to discard changes.
		doneAction(null);
	}
	
	@Override
	public void finish() {
		super.finish();

		// Called after super.finish so that the slide-down animation applies to this exit.
		overridePendingTransition(R.anim.price_and_calories_stay_in_place,
			R.anim.price_and_calories_translate_up_to_down);
	}
	
	public void openNowSwitchAction(View v){
		toggleFilter(1);
	}

    public void open24HrsSwitchAction(View v){
        toggleFilter(2);
    }

	public void myFavSwitchAction(View v){
		toggleFilter(32);
	}

	public void driveThruSwitchAction(View v){
        toggleFilter(4);
	}

    public void appFriendlySwitchAction(View v){
        toggleFilter(64);
    }

    public void breakfastAllDaySwitchAction(View v){
        toggleFilter(8);
    }

    public void deliverySwitchAction(View v){
        toggleFilter(16);
    }

    /**
     * This acts as filterFlags ^= flag: it clears a set bit and sets a clear one. For example,
     * with a mask of 5, toggling 4 gives 1.
     */
    private static void toggleFilter(int flag) {
        if ((filterFlags & flag) != 0) {
            filterFlags ^= flag;
        }
        else {
            filterFlags |= flag;
        }
    }
}
