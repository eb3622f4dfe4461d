/*
 * Shows the objects of one entity class as rows labelled by class name and primary key, and opens
 * a detail screen for a tapped row. Objects come either from an entities extra, sent when a
 * relationship list is opened, or, when none is sent, from the class's DAO found by reflection.
 * The entities field lives across resumes, so the DAO is queried only while that list is still
 * empty. Each resume reloads the layout and rebuilds the rows from that list.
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
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.utility.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EntityExplorerListActivity extends SubwayActivity {

	private TabGroupActivity tabGroup;
	LayoutInflater inflater;	
	private LinearLayout listLayout;
	private Class<?> entityClass;
	private List<SubwayEntity> entities = new ArrayList<SubwayEntity>();
	private ArrayList<SubwayEntity> receivedEntities;
	
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.entity_explorer_list_view);
		
		super.onCreate(savedInstanceState);
		
		tabGroup = (TabGroupActivity) getParent();

		Bundle extras = getIntent().getExtras();
		entityClass = (Class<?>)extras.get("class");
		inflater = LayoutInflater.from(this);
		// Null when opened from the home screen, which sends only a class.
		receivedEntities = (ArrayList<SubwayEntity>) extras.getSerializable("entities");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onResume() {
		setContentView(R.layout.entity_explorer_list_view);
 		
        super.onResume();
        
        listLayout = (LinearLayout)findViewById(R.id.entity_explorer_list);;
        
        if ( receivedEntities != null ){
        	// Clearing before copying keeps repeated resumes from doubling the list.
        	entities.clear();
        	for (SubwayEntity p : receivedEntities){
        		entities.add(p);
        	}
        }
        else {
        	if ( entities.size() == 0 ){
        		try {
        			// By reflection, fetch the getDAO method for this class, call it and receive its DAO class.
        			@SuppressWarnings({ "rawtypes" })
        			Class[] paramTypes  = new Class[0];
        			// Needs a public no-arg getDAO on the entity class, called on a new instance,
        			// that returns the DAO class; that class needs a public no-arg constructor and
        			// getAll.
        			Method m = entityClass.getMethod("getDAO", paramTypes);
        			Object[] args = new Object[0];
        			Class<?> daoClass = (Class<?>) m.invoke(entityClass.newInstance(), args);
        			Method staticAllMethod = daoClass.getMethod("getAll", paramTypes);
        			Object daoObject = daoClass.newInstance();
        			@SuppressWarnings("rawtypes")
        			List resultList = (List)staticAllMethod.invoke(daoObject, args);
        			if (resultList != null){
        				for (SubwayEntity s : (List<SubwayEntity>) resultList){
        					entities.add(s);
        				}
        			} else {
        				Logger.logError("getAll method for daoObject doesn't exist " + daoObject);
        			}
        		}
        		catch(Exception e) {
        			Logger.logError("Error calling EntityExplorerListActivity.retrieveStoredObjects", e);
        		}
        	}
        }

		TextView header = (TextView)findViewById(R.id.entity_explorer_list_header);
		// Four loaded orders would read "OrderEntity: 4 object(s)".
		header.setText(String.format("%s: %d object(s)",entityClass.getSimpleName(), entities.size()));

		populateList();
	}
	
	private void populateList() {	
		// Loop over all entities and add a row view for each
		for(SubwayEntity e : entities) {
			View v = inflater.inflate(R.layout.entity_explorer_home_row, null);
		
			TextView description = (TextView)v.findViewById(R.id.entity_explorer_home_title);
		
			try
			{
				// The label uses the public Z_PK field, so a value of 12 gives "OrderEntity/p12";
				// on failure the row keeps the layout's text but is still tagged and added.
				Field primaryKey = e.getClass().getField("Z_PK");
				Integer pkValue = primaryKey.getInt(e);
				description.setText(e.getClass().getSimpleName() + "/p" + pkValue);
			}
			catch(Exception ex) {
				Logger.logError("Error calling EntityExplorerListActivity.populateList",ex);
			}
			
			v.setTag(e);
		
			listLayout.addView(v);
		}
	}
	
	
	public void onRowClick(View view) {
		SubwayEntity entity = (SubwayEntity) view.getTag();
		
		Logger.logVerbose("clicked on: " + entity.toString());		
		
		Intent intent = new Intent(getApplicationContext(), EntityExplorerDetailActivity.class);
		intent.putExtra("entity", entity);
		// The class sent is this screen's class, not the tapped entity's runtime class.
		intent.putExtra("class", entityClass);

		tabGroup.removeActivity("EntityExplorerDetailActivity");
		tabGroup.launchActivity("EntityExplorerDetailActivity", intent);
	}
	
	public void onBackClick(View view) {
		Logger.logVerbose("onBackClick");		
		finish();
	}
	
	public void onEntitiesClick(View view) {
		Logger.logVerbose("onEntitiesClick");		
		
		// Removes the detail screen from the tab group before closing this one.
		tabGroup.removeActivity("EntityExplorerDetailActivity");
		finish();
	}
}
