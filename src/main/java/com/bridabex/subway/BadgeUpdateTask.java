/*
 * Counts the current store's specials not yet marked as viewed, off the UI thread, and shows that
 * count as a badge on the fourth tab of a five-tab bar. The badge is kept in the static
 * TabBarActivity.badgeView, so every run first removes the one drawn by the one before.
 */
package com.bridabex.subway;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;

import com.readystatesoftware.viewbadger.BadgeView;
import com.bridabex.subway.dao.SpecialEntityDao;
import com.bridabex.subway.entities.SpecialEntity;
import com.bridabex.subway.ordering.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;

final class BadgeUpdateTask extends BackgroundTask {
    final TabBarActivity tabActivity;
    /**
     * Written by doInBackground on the worker thread, then read by onPostExecute once it has been
     * posted to the UI thread.
     */
    private int count;
    public BadgeUpdateTask(TabBarActivity activity, String taskName, Activity activ) {
        super(taskName, activ);
        this.count = 0;
        this.tabActivity = activity;
    }

    public final void onPreExecute() {
        if(TabBarActivity.badgeView != null) {
            TabWidget tabWidgetArg = ((TabWidget)(TabBarActivity.instance.findViewById(android.R.id.tabs)));
            // Badges are handled only when the bar has exactly 5 tabs; the badge sits on the child
            // at index 3.
            if(tabWidgetArg.getTabCount() == 5) {
                View tab = tabWidgetArg.getChildTabViewAt(3);
                FrameLayout layoutArg = TabBarActivity.badgeView.b();
                ((ViewGroup)tab).removeView(layoutArg);
                TabBarActivity.badgeView = null;
            }
        }
    }

    public final void onPostExecute() {
        TabWidget tabWidgetArg;
        // No badge is drawn for a count of 0. The old badge is removed again here: a run that overlapped
        // this one may have drawn one since this run's onPreExecute.
        onPreExecute();
        if(this.count > 0) {
            tabWidgetArg = ((TabWidget)(TabBarActivity.instance.findViewById(android.R.id.tabs)));
            if(tabWidgetArg.getTabCount() == 5) {
                int barWidth;
                Display display = this.tabActivity.getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // Uses the longer side of the display, so the size stays the same when the screen
                // rotates. For example, 800x480 gives 800 / 5 tabs = 160, then 160 / 7 = 22; with
                // 240 the result is 48 / 7 = 6, which is raised to the floor of 8.
                barWidth = display.getWidth() > display.getHeight() ? display.getWidth() : display.getHeight();
                barWidth = barWidth / tabWidgetArg.getTabCount();
                int width = barWidth / 7;
                if (width <= 8) {
                    width = 8;
                }

                BadgeView badgeView = TabBarActivity.badgeView = new BadgeView(TabBarActivity.instance, tabWidgetArg);
                badgeView.setTypeface(SubwayApplication.getRegularTypeface(), Typeface.BOLD);
                badgeView.setText("" + this.count);
                badgeView.setTextColor(Color.WHITE);
                badgeView.c();
                badgeView.a(width);
                badgeView.setBackgroundResource(R.drawable.badge_ifaux);
                badgeView.d();
                badgeView.setTextSize(13);
                badgeView.a();
            }
        }
    }

    public final void doInBackground() {
        SpecialEntityDao specialDao = new SpecialEntityDao();
        SessionManager.getCurrentStore();
        // Iterates over a copy of the store's specials.
        Iterator it = new ArrayList<SpecialEntity>(specialDao.getSpecialsForStore(SessionManager.getCurrentStore())).iterator();
        int count = 0;
        while(true) {
            if(it.hasNext()) {
                SpecialEntity special = (SpecialEntity)it.next();
                // A special is counted only when it has a flags value that lacks
                // "$SpecialIsViewed"; entries with null flags are not counted at all.
                if(special.flags != null) {
                    if(special.flags.contains("$SpecialIsViewed")) {
                        continue;
                    }
                    ++count;
                }
            }
            else {
                break;
            }


        }

        this.count = count;
    }
}
