package com.bridabex.subway.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.settings.SettingsStore;

/**
 * Tells the customer that the store's menu (SIC) could not be reached, so items and prices may
 * not be current. "Don't Show Again" turns the warning off (SettingsStore disableSicWarning).
 * Extra "ActivityName" names the screen that opened it.
 */
public final class SICWarningActivity extends SubwayActivity {
    @Override
    public void onCreate(Bundle icicle) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(icicle);
        Logger.logVerbose("SICWarningActivity from %s", getIntent().getStringExtra("ActivityName"));

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(Localizer.translate("Menu Unavailable", "Menu Unavailable"));
        alertDialog.setMessage(Localizer.translate("The menu of this store could not be updated. Items and prices shown may not be current.",
                "The menu of this store could not be updated. Items and prices shown may not be current."));
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Localizer.translate("OK", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.translate("Don't Show Again", "Don't Show Again"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore.getInstance().setDisableSicWarning(true);
                finish();
            }
        });
        alertDialog.show();
    }
}
