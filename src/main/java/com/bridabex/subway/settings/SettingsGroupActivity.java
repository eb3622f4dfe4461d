/*
 * Hosts the Settings tab's screen stack: onCreate starts it with the settings list. Back presses
 * go to the newest live screen in tabHistory, or leave the tab when only the root remains or no
 * screen is live.
 */
package com.bridabex.subway.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bridabex.subway.TabBarActivity;

/*
 * SettingsGroupActivity.java
 * Manages flow of pages in the Settings tab.
 */
public class SettingsGroupActivity extends TabGroupActivity {

	/**
	 * Overwritten by each onCreate, so it refers to the most recently created group.
	 */
	private static SettingsGroupActivity instance;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
    	instance = this;
    	
    	launchActivity("SettingsActivity", new Intent(this, SettingsActivity.class));
    }
    
    @Override
    public void onBackPressed()
    {
		int size = tabHistory.size();
		// Only the root screen is open, so back leaves the tab instead of closing it.
		if (size == 1)
		{
			TabBarActivity.goBack();
			return;
		}
		if (size <= 0)
		{
			return;
		}
		
		Activity currentActivity = null;
		if (size > 1)
		{
			// Starting at the last entry, return the first valid Activity and remove invalids.
			for (int i=size-1; i>0; i--)
			{
				String activity = tabHistory.get(i); 
				currentActivity = getLocalActivityManager().getActivity(activity);
				if (currentActivity != null)
				{
					break;
				}
				else
				{
					tabHistory.remove(i);
				}
			}
		}

		if (currentActivity != null)
    	{
    		currentActivity.onBackPressed();
    	}
		else
		{
			TabBarActivity.goBack();
    	}
    }  
}
