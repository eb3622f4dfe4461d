package com.bridabex.subway.mysubway;

import android.content.Intent;
import android.os.Bundle;

import com.bridabex.subway.mysubway.favorites.FavoritesActivity;
import com.bridabex.subway.settings.TabGroupActivity;

public class MySubwayGroupActivity extends TabGroupActivity {

    /**
     * Points at the most recently created group. It stays null until the first onCreate, and child
     * tabs use it to switch tabs.
     */
    private static MySubwayGroupActivity instance;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first launch so the launched tab can already reach the group.
        instance = this;
        //set the first activity to launch
        this.launchActivity("FavoritesActivity", new Intent(this, FavoritesActivity.class));
    }

    //Used by Activities in this group to get access to the "parent" context.
    public static MySubwayGroupActivity getInstance() {
        return instance;
    }
}
