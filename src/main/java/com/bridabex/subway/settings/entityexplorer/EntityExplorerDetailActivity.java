/*
 * Shows one entity's public fields in two lists: plain values as attribute rows, and fields
 * holding an entity or a List as relationship rows that lead further. The class and the entity
 * arrive as intent extras read in onCreate. onResume reloads the layout and rebuilds both lists
 * each time. Each relationship row gets a RowTag, which onRelationshipClick reads to open either
 * the list screen or another detail screen through the parent tab group. Screens are addressed by
 * string ids passed to the tab group, and a screen is removed before it is relaunched.
 */
package com.bridabex.subway.settings.entityexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.entities.SubwayEntity;
import com.bridabex.subway.settings.TabGroupActivity;
import com.bridabex.subway.utility.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class EntityExplorerDetailActivity extends SubwayActivity {

	private TabGroupActivity tabGroup;
	private LinearLayout fieldList;
	private LinearLayout relationshipList;
	private TextView attributesHeader;
	private TextView relationshipsHeader;
	private Class<?> entityClass;
	private SubwayEntity entity;
	private LayoutInflater inflater;
	
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.entity_explorer_detail_view);
		
		super.onCreate(savedInstanceState);
		
		tabGroup = (TabGroupActivity) getParent();
		
		Bundle extras = getIntent().getExtras();
		// Both extras are required; getExtras() returns null when the intent carries none, and the
		// casts expect a Class and a SubwayEntity.
		entityClass = (Class<?>)extras.get("class");
		entity = (SubwayEntity)extras.get("entity");
		
		inflater = LayoutInflater.from(this);		
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void onResume() {
		// Reloading the layout discards rows added by an earlier resume, so both loops below start
		// from empty lists.
		setContentView(R.layout.entity_explorer_detail_view);
		
        super.onResume();
        
		fieldList = (LinearLayout)findViewById(R.id.entity_explorer_detail_field_list);
		relationshipList = (LinearLayout)findViewById(R.id.entity_explorer_detail_relationship_list);
		
		attributesHeader = (TextView)findViewById(R.id.entity_explorer_detail_attributes_header);
		relationshipsHeader = (TextView)findViewById(R.id.entity_explorer_detail_relationships_header);

		// Header text comes from the entity's runtime class, not from entityClass; a StoreEntity
		// gives "StoreEntity - Attributes".
		attributesHeader.setText(buildHeader(1));
		relationshipsHeader.setText(buildHeader(2));

		// Loop over all fields for the entity and populate them...
		for(Field f : entityClass.getFields()) {
			// getFields() returns public fields only, inherited ones included, and each field gets
			// a freshly inflated row.
			View v = inflater.inflate(R.layout.entity_explorer_detail_field_row, null);
			TextView name = (TextView)v.findViewById(R.id.entity_explorer_detail_field_name);
			TextView value = (TextView)v.findViewById(R.id.entity_explorer_detail_field_value);
			
			name.setText(f.getName());
			
			// Don't populate any for fields that are pointed to by a relationship...
			try
			{
				Object fieldValue = f.get(entity);
				
				if( fieldValue instanceof SubwayEntity ||
					fieldValue instanceof List ) {
					// Skipping here also skips addView, so relationship fields get no attribute
					// row; they are listed in the second pass instead.
					continue;
				}
				
				// A null field shows "<null>" here and, failing both instanceof tests, never
				// becomes a relationship row.
				String text = fieldValue != null ? fieldValue.toString() : "<null>";
				
				value.setText(text);
			}
			catch(Exception e) {
				// On a reflection error the row is still added, with its name and whatever value
				// text the layout holds.
				Logger.logError("Error calling EntityExplorerDetailActivity.populateFieldList", e);
			}
			
			fieldList.addView(v);
		}
		
		// Loop over all fields again and list the relationships (entities and lists)...
		for(Field f : entityClass.getFields()) {
			View v = inflater.inflate(R.layout.entity_explorer_detail_relationship_row, null);
			TextView name = (TextView)v.findViewById(R.id.entity_explorer_detail_field_name);
			TextView value = (TextView)v.findViewById(R.id.entity_explorer_detail_field_value);
			ImageView disclosureArrow = (ImageView)v.findViewById(R.id.entity_explorer_detail_disclosure_arrow);
			
			RowTag rowTag = new RowTag();
			
			name.setText(f.getName());
			
			try
			{
				Object fieldValue = f.get(entity);

				// Inverse of the first pass: only entity or List values become relationship rows.
				if( !(fieldValue instanceof SubwayEntity) && 
					!(fieldValue instanceof List)) {
					continue;
				}
				
				if( fieldValue instanceof SubwayEntity) {
					SubwayEntity e = (SubwayEntity)f.get(entity);
					
					value.setText(e.getClass().getSimpleName());
					// The arrow is shown only for rows that lead somewhere; an empty list keeps
					// the layout's default.
					disclosureArrow.setVisibility(ImageView.VISIBLE);
					
					rowTag.isList = false;
					rowTag.entity = e;
				}
			
				else if( fieldValue instanceof List ) {
					
					// RowTag.entities is an ArrayList, which is then passed to the list screen as
					// an extra.
					rowTag.entities = (ArrayList<SubwayEntity>)fieldValue; 
					rowTag.isList = true;
					
					if( rowTag.entities.size() == 0 ) {
						value.setText("<no items>");
					}
					else {
						// Three MenuItemEntity items read "[3 MenuItemEntity]"; the class shown is
						// that of the first item only.
						value.setText("[" + rowTag.entities.size() + " " + rowTag.entities.get(0).getClass().getSimpleName() + "]");
						disclosureArrow.setVisibility(ImageView.VISIBLE);
					}
				}
				
				// The tag is set only when the field value was read without error.
				v.setTag(rowTag);
			}
			catch(Exception e) {
				Logger.logError("Error calling EntityExplorerDetailActivity.populateRelationshipList", e);
			}
			
			relationshipList.addView(v);
		}	
	}
	
	public void onRelationshipClick(View view) {
		// Retrieve the tag and use to open the correct activity
		RowTag relationshipRowTag = (RowTag)view.getTag();
		
		// An empty list opens nothing, since the list screen needs the first item's class.
		if( relationshipRowTag.isList ) {
			Intent intent = new Intent(getApplicationContext(), EntityExplorerListActivity.class);
			intent.putExtra("entities", relationshipRowTag.entities);
			
			if( relationshipRowTag.entities.size() > 0 ) {
				intent.putExtra("class", relationshipRowTag.entities.get(0).getClass() );
				
				tabGroup.removeActivity("EntityExplorerListActivity");
				tabGroup.launchActivity("EntityExplorerListActivity", intent);
			}
		}
		else {
			// The current detail screen's id is removed and reused for the related entity, whose
			// runtime class is sent as the class extra.
			tabGroup.removeActivity("EntityExplorerDetailActivity");
			Intent intent = new Intent(getApplicationContext(), EntityExplorerDetailActivity.class);
			intent.putExtra("class", relationshipRowTag.entity.getClass() );
			intent.putExtra("entity", relationshipRowTag.entity);
		
			tabGroup.launchActivity("EntityExplorerDetailActivity", intent);
		}
	}
	
	public void onBackClick(View view) {
		Logger.logVerbose("onBackClick(): Back button clicked.");	

		finish();
	}
	
	public void onEntitiesClick(View view) {
		Logger.logVerbose("onEntitiesClick(): Entities button clicked.");		

		// Drops the list screen from the tab group and opens the home screen, which removes the
		// list and detail screens again when it resumes.
		tabGroup.removeActivity("EntityExplorerListActivity");
		Intent intent = new Intent(getApplicationContext(), EntityExplorerHomeActivity.class);
		tabGroup.launchActivity("EntityExplorerHomeActivity", intent);
	}
	
	/**
	 * headerType 1 gives the attributes title, 2 the relationships title, and any other value an
	 * empty string.
	 */
	private String buildHeader(int headerType) {
		String header = "";
		
		switch(headerType) {
			case 1:
				header = entity.getClass().getSimpleName() + " - Attributes";
				break;
			case 2:
				header = entity.getClass().getSimpleName() + " - Relationships";
				break;
		}
		
		return header;
	}
}
