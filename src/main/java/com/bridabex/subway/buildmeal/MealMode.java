package com.bridabex.subway.buildmeal;

/**
 * How the flavor panel (DrinksFountainPanelAdapter) shows its cells: plain images, with the
 * flavor description ("$showFlavorDescription"), or with a name label as for cookies.
 */
final class MealMode {
	static final int DEFAULT = 0;
	static final int FLAVOR_DESCRIPTION = 1;
	static final int COOKIE = 2;

	private MealMode() {
	}
}
