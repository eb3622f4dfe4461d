/*
 * Tab group host that opens LocatorActivity as its child with help enabled, locator-tab mode on
 * and a search bar that is not fixed, and keeps the live instance in a static field.
 */
package com.bridabex.subway.locator;

import android.content.Intent;
import android.os.Bundle;

import com.bridabex.subway.settings.TabGroupActivity;

/**
 * Group layer for LocatorActivity
 */
public class LocatorGroupActivity extends TabGroupActivity {
    /** Keep reference to active instance. */
    private static LocatorGroupActivity activeInstance;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activeInstance = this;

        final Intent intent = new Intent(this, LocatorActivity.class);
        intent.putExtra("hasHelp", true);
        intent.putExtra("isLocatorTab", true);
        intent.putExtra("isSearchBarFixed", false);

        // Launch locator
        launchActivity("LocatorActivity", intent);
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points here, so an older instance being destroyed
        // cannot null out a newer one.
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }
}
