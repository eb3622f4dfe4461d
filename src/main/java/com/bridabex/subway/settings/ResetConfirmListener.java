/*
 * Runs a full reset once the user confirms it, first showing a progress dialog on the hosting tab
 * group.
 */
package com.bridabex.subway.settings;

import android.view.View;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.service.Localizer;

final class ResetConfirmListener implements View.OnClickListener {
    final SettingsMoreActivity settingsActivity;

    ResetConfirmListener(SettingsMoreActivity activity) {
        super();
        this.settingsActivity = activity;
    }

    @Override
    public final void onClick(View v) {
        Utilities.getInstance().showInProgressDialog(this.settingsActivity.getParent(), Localizer.translate("Resetting to Defaults. Please wait...", "Resetting to Defaults. Please wait..."));
        // Passes true here, while the language change calls resetApp(false).
        new SubwayApplication().resetApp(true);                    
    }
}
