/*
 * Handles a drink click by scrolling the primary adapter to the drink's group, or the secondary
 * adapter if the primary reports false.
 */
package com.bridabex.subway.buildmeal;

import android.view.View;

final class DrinkClickListener implements View.OnClickListener {
	
	final DrinksViewActivity activity;
	private DrinksViewAdapter prmaryDVA;
	private DrinksViewAdapter secondaryDVA;
	private String drinkName;
	
	public DrinkClickListener(DrinksViewActivity dact, DrinksViewAdapter dva, DrinksViewAdapter sva, String dn) {
		activity = dact;
		prmaryDVA = dva;
		secondaryDVA = sva;
		drinkName = dn;
	}

	@Override
	public void onClick(View v) {
		if (!prmaryDVA.scrollToGroup(drinkName))
			secondaryDVA.scrollToGroup(drinkName);
	}

}
