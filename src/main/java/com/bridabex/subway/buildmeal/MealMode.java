package com.bridabex.subway.buildmeal;

/**
 * How the flavor panel (DrinksFountainPanelAdapter) shows its cells: plain images, or with each
 * flavor's name under it ("$showFlavorDescription": the adapter names that mode COOKIE).
 */
final class MealMode {
	static final int DEFAULT = 0;
	static final int FLAVOR_DESCRIPTION = 1;
	static final int COOKIE = FLAVOR_DESCRIPTION;

	private MealMode() {
	}
}
