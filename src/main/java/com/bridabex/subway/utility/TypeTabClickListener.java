/*
 * Finishes the controller's activity when the type tab is tapped; if that activity is a
 * BuildViewActivity, it first calls its static clearCurrentActivity and captureMenuFlags.
 */
package com.bridabex.subway.utility;

import android.view.View;

import com.bridabex.subway.buildmeal.BuildViewActivity;

final class TypeTabClickListener implements android.view.View.OnClickListener
{
	 final BottomBarController parent;
	 
	 TypeTabClickListener(BottomBarController parent)
	 {
		 this.parent = parent;
	 }
	 
	 @Override
	 public final void onClick(View v) 
	 {
		 if (this.parent.getActivityRef().get() != null && this.parent.getActivityRef().get() instanceof BuildViewActivity)
		 {
	 		 BuildViewActivity.clearCurrentActivity();
	 		 BuildViewActivity.captureMenuFlags();
		 }
		 this.parent.getActivityRef().get().finish();
	 }
}
