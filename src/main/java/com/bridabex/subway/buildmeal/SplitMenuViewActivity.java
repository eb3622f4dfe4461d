/*
 * Shows a menu's image, title and description beside an auto-scrolling list of the current store's
 * enabled items in that menu's categories. onCreate reads the menu from the intent and schedules a
 * task that posts to an AutoScrollHandler. onResume builds the layout and creates that handler, so
 * messages can only flow once the views exist. Touch and scroll listeners feed the same handler,
 * and the destroyed, visible and autoScroll flags gate the scheduled task.
 */
package com.bridabex.subway.buildmeal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridabex.subway.AutoScrollHandler;
import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.ListScrollListener;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.TabBarActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.ItemExceptionHelper;
import com.bridabex.subway.settings.LegacySettings;
import com.bridabex.subway.utility.EntityCache;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.UiHelper;

import java.util.List;
import java.util.TimerTask;

public class SplitMenuViewActivity extends SubwayActivity {

	private MenuEntity menu;
	AutoScrollHandler menuHandler;
	ListView listView;
	/**
	 * These flags are read by the scheduled task; destroyed is set in onDestroy, and autoScroll is
	 * loaded from settings on every resume.
	 */
	boolean autoScroll = true;
	boolean visible = true;
	boolean destroyed = false;
	int imageWidth = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The image width is half the screen width in pixels, e.g. a 1080 px screen gives 540.
		imageWidth = getResources().getDisplayMetrics().widthPixels / 2;

		// get the menu object
		menu = (MenuEntity) getIntent().getSerializableExtra("Menu");

		// The task may run before onResume has created menuHandler, hence the null check; message
		// 1 is sent only while the activity is not destroyed and autoScroll is on.
		Utilities.getInstance().scheduleTask(new TimerTask() {
			@Override
			public final void run() {
				if (!destroyed && menuHandler != null && visible && autoScroll)
					menuHandler.sendEmptyMessage(1);
			}
		});
	}

	@Override
	protected void onResume() {

		// The layout is inflated again on every resume, so the views, adapter and handler are
		// rebuilt each time and menuHandler is replaced.
		setContentView(R.layout.split_menu_view);

		TextView cTitle = ((TextView) findViewById(R.id.split_menu_view_right_title));
		CustomTextView cDescription = (CustomTextView) findViewById(R.id.split_menu_view_right_description);
		ImageView cImage = (ImageView) findViewById(R.id.split_menu_view_right_image);
		TextView cStore = (TextView) findViewById(R.id.split_menu_view_right_store);
		
		cTitle.setText(menu.title);
		cDescription.setText(menu.desc);
		cStore.setText(OrderHelper.getStoreName(SessionManager.getCurrentStore()));
		
		Bitmap imgAd = SubwayApplication.loadFoodImage(cImage, menu.imageName, Boolean.valueOf(false), 0, 0, null, null, false);
		if (imgAd != null) {
			// Keeps the bitmap's aspect ratio at the fixed width, e.g. an 800x600 bitmap at width
			// 540 gets height 600*540/800 = 405. Multiplying before dividing keeps integer
			// rounding small.
			int ww = imageWidth;
			int hh = (imgAd.getHeight() * ww / imgAd.getWidth());					
			cImage.getLayoutParams().width = ww;
			cImage.getLayoutParams().height = hh;
		}
		
		listView = (ListView) findViewById(R.id.split_menu_view_list);

		String categories = menu.menuItemCategories;
		StoreItemCollectionEntity collection = SessionManager.getCurrentStore().storeItemCollectionEntity;
		
		// Items are looked up by the menu's category string in the store's collection, then
		// narrowed to enabled items and sorted for that store.
		List<MenuItemEntity> items = EntityCache.getMenuItemsByCategories(categories, collection);
		
		items = (List<MenuItemEntity>) ItemExceptionHelper.filterEnabledSorted(items, SessionManager.getCurrentStore());
		
		SplitMenuAdapter adapter = new SplitMenuAdapter(this, this, items);
		listView.setAdapter(adapter);

		// This handler scrolls the list; the listeners below and the scheduled task all post to
		// it.
		menuHandler = new AutoScrollHandler(listView);

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				
				// A move posts message 27. On release, if scrolling is not stopped, the touch
				// position is checked against the list. Returning false leaves the list's normal
				// touch handling in place.
				switch (ev.getAction()) {
					case MotionEvent.ACTION_MOVE:
						menuHandler.sendEmptyMessage(27);
						break;
						
					case MotionEvent.ACTION_UP:
						if (!menuHandler.isScrollingStopped())
							Utilities.getInstance().isTouchInsideList(listView, ev);
						break;
				}				
				return false;
			}
		});
		listView.setOnScrollListener(new ListScrollListener(menuHandler, listView));

		// The phone button is enabled only when the store key is not Default, compared
		// case-insensitively.
		if (!SessionManager.getCurrentStore().key.equalsIgnoreCase("Default"))
			((Button) findViewById(R.id.split_menu_view_phone_button)).setEnabled(true);

		// Reloaded on each resume, so a settings change takes effect when the user returns to this
		// screen.
		autoScroll = LegacySettings.isAutoScroll();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Set before super, so the scheduled task stops posting once the activity is being
		// destroyed.
		destroyed = true;
		super.onDestroy();
	}

	public void backBtnClick(View v) {
		finish();
	}

	public void onInfoClick(View v) {
		UiHelper.openNutritionalActivity(this, (MenuItemEntity) v.getTag(), null);
	}

	public void onLocatorClick(View v) {
		Logger.logVerbose("onLocatorClick");
		// Switches the tab bar to tab index 2 and then closes this screen.
		TabBarActivity.selectTab(2);
		finish();
	}

	public void onPhoneClick(View v) {
		Logger.logVerbose("onPhoneClick");
		Utilities.getInstance().callStore(this, SessionManager.getCurrentStore());
	}
}
