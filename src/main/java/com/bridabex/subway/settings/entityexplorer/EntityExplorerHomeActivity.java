/*
 * Lists the entity types the explorer can browse, and starts browsing one when its row is tapped.
 * onResume reloads the layout, builds a fixed list of 26 entity classes, shows their count in the
 * header and inflates one row per class, tagging each row with its Class object. onRowClick reads
 * that tag and launches the list screen through the parent tab group with only a class extra, so
 * that screen loads the objects itself. Each resume also removes the list and detail screens from
 * the tab group, so browsing restarts from here.
 */
package com.bridabex.subway.settings.entityexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.entities.BuildCommandEntity;
import com.bridabex.subway.entities.BuildInfoEntity;
import com.bridabex.subway.entities.ComboEntity;
import com.bridabex.subway.entities.ComboValuesEntity;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.ItemAvailableExceptionEntity;
import com.bridabex.subway.entities.ItemPriceExceptionEntity;
import com.bridabex.subway.entities.MainMenuEntity;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.NutritionEntity;
import com.bridabex.subway.entities.OrderComboEntity;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.entities.OrderPackageEntity;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.entities.SpecialEntity;
import com.bridabex.subway.entities.StoreDropOffLocationEntity;
import com.bridabex.subway.entities.StoreDropOffScheduleEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.entities.StoreExceptionsEntity;
import com.bridabex.subway.entities.StoreItemCollectionEntity;
import com.bridabex.subway.settings.SettingsDeveloperActivity;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class EntityExplorerHomeActivity extends SubwayActivity {

	private LinearLayout listView = null;
	private TextView header;
	private TabGroupActivity tabGroup;
	/**
	 * Filled on each resume; populateList reads it, so it must be set before that call.
	 */
	private List<Class<?>> entityTypes;
	private LayoutInflater inflater;
		
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.entity_explorer_home_view);
		
		super.onCreate(savedInstanceState);
		
		// The parent must be a TabGroupActivity, since both click handlers navigate through it.
		tabGroup = (TabGroupActivity) getParent();
		inflater = LayoutInflater.from(this);		
	}
	
	@Override
	public void onResume() {
		// Reloading the layout drops rows from an earlier resume, so the list is not shown twice.
		setContentView(R.layout.entity_explorer_home_view);
		
        super.onResume();
        
		listView = (LinearLayout)findViewById(R.id.entity_explorer_home_listview);
		header = (TextView)findViewById(R.id.entity_explorer_home_header);
		
		// The order added here is the display order; any class added is shown, and the list screen
		// will call its getDAO method.
		List<Class<?>> tempTypes = new ArrayList<Class<?>>();
		tempTypes.add(BuildCommandEntity.class);
		tempTypes.add(BuildInfoEntity.class);
		tempTypes.add(ComboEntity.class);
		tempTypes.add(ComboValuesEntity.class);
		tempTypes.add(FoodItemEntity.class);
		tempTypes.add(ItemAvailableExceptionEntity.class);
		tempTypes.add(ItemPriceExceptionEntity.class);
		tempTypes.add(MainMenuEntity.class);
		tempTypes.add(MenuEntity.class);
		tempTypes.add(MenuItemEntity.class);
		tempTypes.add(MenuItemVariantEntity.class);
		tempTypes.add(MenuVariantEntity.class);
		tempTypes.add(NutritionEntity.class);
		tempTypes.add(OrderComboEntity.class);
		tempTypes.add(OrderEntity.class);
		tempTypes.add(OrderFoodItemEntity.class);
		tempTypes.add(OrderItemEntity.class);
		tempTypes.add(OrderMenuItemEntity.class);
		tempTypes.add(OrderPackageEntity.class);
		tempTypes.add(SettingsEntity.class);
		tempTypes.add(SpecialEntity.class);
		tempTypes.add(StoreDropOffLocationEntity.class);
		tempTypes.add(StoreDropOffScheduleEntity.class);
		tempTypes.add(StoreEntity.class);
		tempTypes.add(StoreExceptionsEntity.class);
		tempTypes.add(StoreItemCollectionEntity.class);		
		entityTypes = tempTypes;
		
		// With the 26 classes listed above, this reads "26 Entity Types".
		header.setText(String.format("%d Entity Types",entityTypes.size()));

		populateList();
		// These removals run after the rows are built and clear screens left over from earlier
		// browsing.
		tabGroup.removeActivity("EntityExplorerListActivity");
		tabGroup.removeActivity("EntityExplorerDetailActivity");
	}

	private void populateList() {
		for (Class<?> entity : entityTypes) {
			View v = inflater.inflate(R.layout.entity_explorer_home_row, null);
		
			TextView description = (TextView)v.findViewById(R.id.entity_explorer_home_title);
			
			description.setText(entity.getSimpleName());
			// The Class object is the tag that onRowClick reads back.
			v.setTag(entity);
			
			listView.addView(v);
		}
	}
	
	/**
	 * The view must be a row built in populateList, so its tag is a Class.
	 */
	public void onRowClick(View view) {
		// Retrieve the tag and use to open the correct activity
		@SuppressWarnings("rawtypes")
		Class entity = (Class)view.getTag();
		
		Intent intent = new Intent(getApplicationContext(), EntityExplorerListActivity.class);
		// No entities extra is sent, so the list screen fetches objects of this class itself.
		intent.putExtra("class", entity);
		
		tabGroup.launchActivity("EntityExplorerListActivity", intent);
	}
	
	public void onDeveloperClick(View view) {
		Logger.logVerbose("onDeveloperClick(): Developer button clicked.");		
			
		// Both explorer screens are removed before leaving for the developer settings screen.
		tabGroup.removeActivity("EntityExplorerListActivity");
		tabGroup.removeActivity("EntityExplorerDetailActivity");
		
		Intent intent = new Intent(getApplicationContext(), SettingsDeveloperActivity.class);
		tabGroup.launchActivity("SettingsDeveloperActivity", intent);		
	}
}
