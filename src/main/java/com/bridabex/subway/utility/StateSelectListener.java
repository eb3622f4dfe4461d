/*
 * Callback told which state the user picked on the wheel.
 */
package com.bridabex.subway.utility;

public abstract class StateSelectListener {
	abstract public void onStateSelected(StateItem state);
}
