/*
 * Applies a language picked in the settings dialog: it saves the code, refreshes the row, switches
 * the Localizer and restarts the app.
 */
package com.bridabex.subway.settings;

import android.widget.TextView;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.AlertUtils;
import com.bridabex.subway.utility.OptionCallback;

final class LanguageOptionCallback extends OptionCallback {
    final SettingsMoreActivity settingsActivity;
    final ChoiceOption option;
    final TextView valueView;

    LanguageOptionCallback(SettingsMoreActivity activity, ChoiceOption choice, TextView view) {
        super();
        this.settingsActivity = activity;
        this.option = choice;
        this.valueView = view;
    }

    @Override
    public final void onOptionSelected(final int optionIndex) {
        // A negative index means no entry was picked, so nothing changes.
        if (optionIndex >= 0)
        {
            // The dialog lists option.values but the stored code comes from option.labels at the
            // same index, so the two arrays must line up.
            String selected = this.option.labels[optionIndex];
            
            // Saved first so the choice survives the restart at the end; the row text is then
            // rebuilt from that stored code.
            SettingsStore.getInstance().setLanguageCode(selected);
            this.settingsActivity.bindRowState(this.option.title, this.valueView);
            
            Localizer.getInstance().setLanguage(selected);
            
            AlertUtils.showMessage(Localizer.translate("SW_RESTARTING_APP_ACTIVITY", "Restarting App. Please wait..."));
            EntityService.getInstance().resetModificationTimes();
            new SubwayApplication().resetApp(false);
        }
    }
}
