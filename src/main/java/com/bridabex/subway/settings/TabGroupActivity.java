/*
 * Hosts a stack of child activities inside one tab through the LocalActivityManager, showing the
 * top child's window as its own content. tabHistory holds the child tags in launch order:
 * switchTab clears it and starts a root child, launchActivity pushes new tags, and finishFromChild
 * pops the top tag and restores the one below. Back key presses go to the top child, whose
 * finish() in turn reaches finishFromChild. removeActivity also strips the child's records from
 * the manager's private tables.
 */
package com.bridabex.subway.settings;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ViewAnimator;

import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.myorder.MyOrderActivity;
import com.bridabex.subway.ordering.SessionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class TabGroupActivity extends ActivityGroup {

	protected ArrayList<String> tabHistory;

	ViewAnimator viewAnimator = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (tabHistory == null)
			tabHistory = new ArrayList<String>();

		viewAnimator = new ViewAnimator(this);
	}

	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager mgr = getLocalActivityManager();	

		int historySize = tabHistory.size();
		int currentIndex = historySize - 1;

		// currentIndex > 0 means at least two entries; e.g. history [A, B] drops B and restarts A
		// with its own intent. With one entry or none, the tab bar goes back instead.
		if (currentIndex > 0)	{
			String curr = tabHistory.get(currentIndex);	
			removeActivity(curr); 

			tabHistory.remove(currentIndex);
			currentIndex--;
			String mostRecent = tabHistory.get(currentIndex);
			Activity activity = mgr.getActivity(mostRecent);

			// Sanity check
			
			if (activity != null) {					
				String recentId = mostRecent;
				Intent intent = activity.getIntent();				
				Window newWindow = mgr.startActivity(recentId, intent);							
				View newView = newWindow.getDecorView();

				setContentView(newView);		
			} else {
				TabBarActivity.goBack();
			}
		} else {			
			TabBarActivity.goBack();
		}

	}

	public final void switchTab(String tabTag, Intent intent) {		
		if (intent == null) {
			// A null intent only triggers the application's onLowMemory and leaves the stack
			// untouched.
			getApplication().onLowMemory();
			return;
		}

		LocalActivityManager mgr = getLocalActivityManager();

		// Reset
		mgr.removeAllActivities();	
		tabHistory.clear();
		
		// An empty current order sends the order view tab to MyOrderActivity instead.
		if (tabTag.equals("OrderViewActivity") && SessionManager.getCurrentOrder().orderItems.size() == 0)
		{										
			intent = new Intent(this, MyOrderActivity.class);
			tabTag = "MyOrderActivity";
		}
		
		// The tag is added before launching; the contains check in launchActivity keeps it from
		// being added twice.
		tabHistory.add(tabTag);

		launchActivity(tabTag, intent);
	}

	public final void launchActivity(String tabTag, Intent intent) {		
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		LocalActivityManager mgr = getLocalActivityManager();

		// Unbind the views of the current order screen before leaving it
		if(mgr.getCurrentId() != null && (mgr.getCurrentId().equals("OrderViewActivity") || mgr.getCurrentId().equals("MyOrderActivity")))
		{
			Activity currentActivity = mgr.getCurrentActivity();
			
			if(!currentActivity.isFinishing()){
				View view = currentActivity.getWindow().getDecorView();
				Utilities.getInstance().unbindView(view);
			}
			
		}

		// Launch new activity
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window newWindow = mgr.startActivity(tabTag, intent);
		View newView = newWindow != null ? newWindow.getDecorView() : null;		

		// A null window leaves both the history and the content unchanged. A tag already in the
		// history is not moved to the top.
		if (newView != null) {
			if (!tabHistory.contains(tabTag)) 
				tabHistory.add(tabTag);

			setContentView(newView);	
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed on key down so that only onKeyUp handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK)        {            
			return true;        
		}        
		return super.onKeyDown(keyCode, event);    
	}    
	@Override    
	public boolean onKeyUp(int keyCode, KeyEvent event) {        
		if (keyCode == KeyEvent.KEYCODE_BACK)        {            
			onBackPressed();            
			return true;        
		}        
		return super.onKeyUp(keyCode, event);    
	}
	@Override
	@SuppressWarnings("all")
	public void onBackPressed() {
		int historySize = tabHistory.size();

		// With one entry the tab bar goes back; with more, the top child handles back, e.g.
		// SettingsMoreActivity saves and finishes, which pops it through finishFromChild. An empty
		// history does nothing.
		if (historySize == 1)
			TabBarActivity.goBack();
			
		else if (historySize > 0) {			
			LocalActivityManager mgr = getLocalActivityManager();
			String currentActivityTag = tabHistory.get(historySize - 1);
			Activity currentActivity = mgr.getActivity(currentActivityTag);

			if (currentActivity != null)
				currentActivity.onBackPressed();
			else 
				TabBarActivity.goBack();

		}
	}

	public final boolean removeActivity(String activityTag) {
		boolean success = true;
		LocalActivityManager manager = getLocalActivityManager();
		// Returns false only when there is no manager; reflection errors are swallowed and the
		// result stays true.
		if (manager != null) {
			manager.destroyActivity(activityTag, true);

			// Also drop the activity's record from the manager's private tables
			try {
				final Field mActivities = LocalActivityManager.class.getDeclaredField("mActivities");
				if (mActivities != null) {
					mActivities.setAccessible(true);					
					Map<String, Object> mActivitiesMap = (Map<String, Object>) mActivities.get(manager);
					if (mActivitiesMap != null)					
						mActivitiesMap.remove(activityTag);
				}

				final Field mActivityArray = LocalActivityManager.class.getDeclaredField("mActivityArray");
				if (mActivityArray != null) {
					mActivityArray.setAccessible(true);
					ArrayList<Object> mActivityArrayList = (ArrayList<Object>) mActivityArray.get(manager);
					if (mActivityArrayList != null) {
						// The loop breaks right after the removal, so the for-each never continues
						// over the modified list.
						for (Object record : mActivityArrayList) {
							final Field id = record.getClass().getDeclaredField("id");
							if (id != null) {
								id.setAccessible(true);
								String _id = (String) id.get(record);
								if (activityTag.equals(_id)) {
									mActivityArrayList.remove(record);
									break;
								}
							}
						}
					}
				}
			} catch (Exception ex) {

			}
		} else {
			success = false;
		}

		return success;
	}

}
