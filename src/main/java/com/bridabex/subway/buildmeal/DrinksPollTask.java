/*
 * On each timer tick, while the activity is not destroyed, is resumed and has audio enabled, sends
 * message 1 to both column handlers.
 */
package com.bridabex.subway.buildmeal;

import java.util.TimerTask;

final class DrinksPollTask extends TimerTask {
	
	final DrinksViewActivity activity;
	
	private DrinksPollTask(DrinksViewActivity act) {
		super();
		activity = act;
	}
	
	DrinksPollTask(DrinksViewActivity act, byte b) {
		this(act);
	}
	
	@Override
	public void run() {
		if (!activity.destroyed && activity.resumed && activity.audioEnabled) {
			activity.columnOneHandler.sendEmptyMessage(1);
			activity.columnTwoHandler.sendEmptyMessage(1);
		}
	}
	
}
