/*
 * Sets a row's background from its position among length rows. A lone row gets the fully rounded
 * drawable, the first row the top one, and the last the bottom one; rows in between get the middle
 * one. For example, length 3 gives top, middle, bottom.
 */
package com.bridabex.subway.settings;

import android.content.res.Resources;
import android.view.View;

import com.bridabex.subway.R;

public final class RowBackgrounds {
	public static void applyRowBackground(View view, int position, int length){
		Resources resources = view.getContext().getResources();
		
		if(position == 0 && length == 1){
			view.setBackgroundDrawable(resources.getDrawable(R.drawable.rounded_white_button));
		}else if(position == 0){
			view.setBackgroundDrawable(resources.getDrawable(R.drawable.rounded_white_button_top));
		} else if (position < length - 1) {
			view.setBackgroundDrawable(resources
					.getDrawable(R.drawable.rounded_white_button_middle));
		} else{
			view.setBackgroundDrawable(resources
					.getDrawable(R.drawable.rounded_white_button_bottom));
		}
	}
}
