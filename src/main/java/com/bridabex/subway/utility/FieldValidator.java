/*
 * Reads, checks and marks Android text fields, turning the border red for empty input and normal
 * otherwise. readText is the shared reader: validateText and validateSettingsInput call it, then
 * either report the value through a callback or store it into a SettingsEntity by reflection.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.SettingsEntity;
import com.bridabex.subway.service.Localizer;

import java.util.Arrays;

public final class FieldValidator {
		
	public static String readText( TextView field, String[] placeHolderSetter, boolean useTag ) {
		
		String returnString;
		
		String myText;
		myText = field.getText().toString().trim();
		
		// With useTag, the returned value is the view's tag when one is set, else its text, and
		// the visible trimmed text goes to placeHolderSetter[0]. Without it, the slot is cleared
		// and the trimmed text is written back into the field.
		if( useTag ) {
			if( placeHolderSetter != null )
				placeHolderSetter[0] = myText;
			
			String tag;
			if( field.getTag() != null )
				tag = field.getTag().toString();
			else
				tag = field.getText().toString();
			
			returnString = tag.trim();
		}else {
			if( placeHolderSetter != null )
				placeHolderSetter[0] = null;

			returnString = myText;
			field.setText( myText );
		}
		
		return returnString;
	}
	
	//SettingsEntity specific validator
	public static boolean validateSettingsInput(TextView field, SettingsEntity settings, String value) {
		
		Object nativeVal;
		int charLength = 1;
		
		String textVal = FieldValidator.readText( field, null, false );
		
		if( !textVal.equals("") ) {
			try {
				// "42" is stored as Integer 42, while text such as "4a" fails parsing and is
				// stored as the String itself, so either type may reach the property named by
				// value.
				nativeVal = Integer.parseInt(textVal);
			} catch (NumberFormatException e) {
				Logger.logError("Error parsing Integer: %s", Arrays.asList(field, settings,value,charLength).toString());
				// keep the raw text
				nativeVal = textVal;
			} 
			ReflectionHelper.setValueForKey(settings, nativeVal, value);
			field.setBackgroundResource( R.drawable.edit_text_border );
			return true;
		}
		else	{
			field.setBackgroundResource( R.drawable.edit_text_border_red );
			return false;
		}
		
	}
	
	//Validate Text fields and sets the String based on the code.
	public static boolean validateText(TextView field, StringCallback setText, boolean useTag) {
		
		String[] fieldPlaceHolder = {null};
		String fieldText = FieldValidator.readText( field, fieldPlaceHolder, useTag );
		
		if( fieldText.equals("") ) {
			field.setBackgroundResource( R.drawable.edit_text_border_red );
			return false;
		}
		else {
			if(setText != null) {
				setText.accept(fieldText);
			}
			field.setBackgroundResource( R.drawable.edit_text_border );
			return true;
		}
	}
	
	/**
	 * Always returns false, so a validating caller can return its result directly.
	 */
	public static boolean showInvalidEntry(Activity activity, String message, EditText field, boolean clearInput ) {
		
		if(field != null) {
			field.setBackgroundResource( R.drawable.edit_text_border_red );
			if( clearInput )
				field.setText( "" );
			field.requestFocus();
		}
		
		Utilities.getInstance().showAlertMessage(activity, Localizer.translate("Invalid Entry","Invalid Entry"), message);
		return false;
	}
	
	public static boolean hasText(EditText field, boolean useTag) {
		// Uses the same tag-or-text rule as readText but has no side effects; a null field counts
		// as empty.
		String fieldText = field != null ? (useTag ? ((field.getTag() != null ? field.getTag() : field.getText())).toString().trim() : field.getText().toString().trim()) : "";
		return !fieldText.equals("");
	}
}
