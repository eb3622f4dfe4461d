/*
 * Runnable that calls refreshEarliestTime on the TimeActivity it holds; TimeActivity posts one to
 * the UI thread on each tick of its refresh timer.
 */
package com.bridabex.subway.checkout;

final class RefreshEarliestTimeRunnable implements Runnable {
	final TimeActivity activity;

	RefreshEarliestTimeRunnable(TimeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.refreshEarliestTime();
	}
}
