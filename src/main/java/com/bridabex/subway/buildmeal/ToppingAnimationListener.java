/*
 * Advances the topping sequence by one tick each time an animation ends. toppingAlpha drops by the
 * step and wraps from 0 to 100. At 100 the old bitmaps are recycled and the next frame starts;
 * otherwise the same frame is scheduled again.
 */
package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

/**
 * Steps the topping frame animation of a MultiItemView.
 */
final class ToppingAnimationListener implements Animation.AnimationListener {
	
	private MultiItemView view;
	private int frameIndex;
	private int frameStep;
	private int frameDelay;
	final MultiItemView owner;

	public ToppingAnimationListener(MultiItemView ol, MultiItemView v, int frame, int delay, int step) {
		owner = ol;
		view = v;
		frameIndex = frame;
		frameDelay = delay;
		frameStep = step;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Unlike the cheese listener, there is no null check here, so toppingImageNames must stay
		// set while ticks run.
		view.toppingAlpha -= frameStep;
		// With step 50 from setToppingImages the sequence is 100, 50, then 0 becomes 100, so each
		// frame gets two ticks.
		if (view.toppingAlpha == 0) {
			view.toppingAlpha = 100;
		}
		if (view.toppingAlpha == 100 && frameIndex < view.toppingImageNames.length - 1) {
			if (owner.toppingNextBitmap != null) {
				owner.toppingNextBitmap.recycle();
				
			}
			owner.toppingNextBitmap = null;
			if (owner.toppingBitmap != null) {
				owner.toppingBitmap.recycle();
				
			}
			owner.toppingBitmap = null;
			view.toppingFrame = frameIndex + 1;
			view.animateToppings(frameIndex + 1, frameDelay, frameStep);
		}
		else if (frameIndex < view.toppingImageNames.length - 1){
			view.animateToppings(frameIndex, frameDelay, frameStep);
		}
		else {
			frameIndex = frameIndex + 1;
			view.toppingAlpha = 100;
		}
		view.invalidate();
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

}
