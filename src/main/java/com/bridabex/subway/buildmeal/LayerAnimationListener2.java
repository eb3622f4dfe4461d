/*
 * Advances the cheese melt by one tick each time an animation ends. layerAlpha drops by the step
 * and wraps from 0 to 100. At 100 the old bitmaps are recycled and the next frame starts;
 * otherwise the same frame is scheduled again.
 */
package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

/**
 * Steps the cheese layer frame animation of a MultiItemView.
 */
final class LayerAnimationListener2 implements Animation.AnimationListener {
	
	private MultiItemView view;
	private int frameIndex;
	private int frameStep;
	private int frameDelay;
	final MultiItemView owner;

	public LayerAnimationListener2(MultiItemView ol, MultiItemView v, int frame, int delay, int step) {
		owner = ol;
		view = v;
		frameIndex = frame;
		frameDelay = delay;
		frameStep = step;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Once addLayer or refreshCheese null the names, ticks stop here.
		if (view.layerImageNames != null) {
			view.layerAlpha -= frameStep;
			// The wrap needs layerAlpha to land exactly on 0, so the step must divide 100; with 25
			// the sequence is 100, 75, 50, 25, then 0 becomes 100.
			if (view.layerAlpha == 0) {
				view.layerAlpha = 100;
			}
			if (view.layerAlpha == 100 && frameIndex < view.layerImageNames.length - 1) {
				if (owner.layerNextBitmap != null) {
					owner.layerNextBitmap.recycle();
					
				}
				owner.layerNextBitmap = null;
				if (owner.layerBitmap != null) {
					owner.layerBitmap.recycle();
					
				}
				owner.layerBitmap = null;
				view.layerFrame = frameIndex + 1;
				view.animateLayers(frameIndex + 1, frameDelay, frameStep);
			}
			else if (frameIndex < view.layerImageNames.length - 1){
				view.animateLayers(frameIndex, frameDelay, frameStep);
			}
			else {
				frameIndex = frameIndex + 1;
				view.layerAlpha = 100;
			}
			view.invalidate();
		}
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

}
