package com.bridabex.subway.settings;

import android.widget.TextView;

import com.bridabex.subway.utility.OptionCallback;

/**
 * Callback for the store-source dialog. Indexes 0 and 1 follow the order of
 * storeForNewOrderOptions. Any other index keeps the old value but still marks settings as
 * changed.
 */
final class StoreSourceOptionCallback extends OptionCallback {
    final SettingsMoreActivity settingsActivity;
    final TextView valueView;

    StoreSourceOptionCallback(SettingsMoreActivity activity, TextView view) {
        super();
        this.settingsActivity = activity;
        this.valueView = view;
    }

    @Override
    public final void onOptionSelected(final int optionIndex) {
        switch(optionIndex)
        {
        case 0:
            this.settingsActivity.settings.storeSourceForNewOrder = 0;
            break;
        case 1:
            this.settingsActivity.settings.storeSourceForNewOrder = 1;
            break;
        default:
            break;
        }
        
        this.settingsActivity.settingsChanged = true;
        
        this.settingsActivity.bindRowState(SettingsMoreActivity.storeForNewOrderLabel, this.valueView);
    }
}
