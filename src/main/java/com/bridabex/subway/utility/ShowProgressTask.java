package com.bridabex.subway.utility;

import android.app.Activity;

import com.bridabex.subway.Utilities;

/**
 * Shows a progress dialog, on the parent activity when there is one, and keeps it in
 * AlertUtils.progressDialog.
 */
final class ShowProgressTask implements Runnable {
	final Activity activity;
	final String message;
	
	ShowProgressTask(Activity activity, String message) {
		this.activity= activity;
		this.message= message;
	}

	public final void run() {
		if( activity!=null ){
			Activity context  = activity;
			if (context.getParent() != null) {
				context = context.getParent();
			} 
			AlertUtils.progressDialog= Utilities.getInstance().showInProgressDialog(context, message);
		}
	}
}
