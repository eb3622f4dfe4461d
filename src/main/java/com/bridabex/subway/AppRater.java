/*
 * Decides when to ask the user to rate the app and shows that prompt. showRatingIfNeeded counts
 * launches and records the first launch time in the "apprater" preferences. Once both thresholds
 * are met, it hands its editor to showRatingDialog. The dialog's three buttons open the store
 * page, simply close, or set "dontshowagain" so later calls return at once. Each button closes the
 * dialog through toggleDialog, which acts only while the activity in the static weak reference has
 * not been collected.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.bridabex.subway.service.Localizer;

import java.lang.ref.WeakReference;

public final class AppRater {

    /**
     * Replaced on every showRatingDialog call and read by toggleDialog, so the latest dialog's
     * activity governs whether show and dismiss happen.
     */
    private static WeakReference<Activity> dialogActivity;

    public static void showRatingIfNeeded(final Context mContext, Activity activity) {

        final int DAYS_UNTIL_PROMPT = 4;//Min number of days
        final int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches

        final SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // After the user declines, this returns before any edit, so the launch count and
        // first-launch time stop changing too.
        if (prefs.getBoolean("dontshowagain", false) == true ) {
            return ;
        }

        final Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch was recorded yet, so the current time is stored and saved in
        // the same commit below.
        if (date_firstLaunch == 0) {
            date_firstLaunch = Long.valueOf(System.currentTimeMillis());
            editor.putLong("date_firstlaunch", date_firstLaunch.longValue());
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Four days is 4 × 86,400,000 = 345,600,000 ms, which still fits in an int; the prompt
            // can first appear on the third launch once that much time has passed.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRatingDialog(mContext, editor, activity);
            }
        }

        // Runs after the dialog is built, so the new count and first-launch time are saved whether
        // or not the prompt shows; the decline button commits later through the same editor.
        editor.commit();
    }

    public static void showRatingDialog(final Context mContext, final Editor editor, Activity activity) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final AlertDialog dialog = builder.create();
        dialogActivity = new WeakReference<Activity>(activity);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.rating_main, null);
        Localizer.getInstance().translateView(layout, "AppRater");
        dialog.setView(layout);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, Localizer.translate("Rate It Now", "Rate It Now"), new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                toggleDialog(dialog, false);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, Localizer.translate("Remind Me Later", "Remind Me Later"), new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                toggleDialog(dialog, false);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Localizer.translate("No, Thanks", "No, Thanks"), new OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // With no editor the refusal is not saved, so the prompt can come back on later
                // launches.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                toggleDialog(dialog, false);
            }
        });

        // The cast requires mContext to be an Activity; a finishing activity gets no dialog,
        // though the buttons are already wired.
        if (!((Activity) mContext).isFinishing()) {
            toggleDialog(dialog, true);
        }

        return ;
    }

    private static void toggleDialog(AlertDialog dialog, boolean show ){
        // Both show and dismiss are skipped once the referenced activity is gone.
        if (dialogActivity.get() != null && dialog != null ){
            if (show){
                dialog.show();
            } else{
                dialog.dismiss();
            }
        }
    }

}
