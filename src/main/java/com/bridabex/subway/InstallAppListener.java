/*
 * Click handler that opens the app store listing of another app. showRegionNotice uses it as the
 * install action of its notice.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class InstallAppListener implements View.OnClickListener {
    final Activity activity;

    public InstallAppListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        try {
            // The market: scheme is handled by the Play Store app. If no activity resolves it,
            // ActivityNotFoundException leads to the same listing as a web URL. The second
            // startActivity sits outside the try, so its own failure reaches the caller.
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.subway.mobile.subwayapp03")));
        } catch (ActivityNotFoundException ex) {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.subway.mobile.subwayapp03")));
        }
    }
}
