/*
 * Built first by PointerEvent.create; it answers indexed coordinate queries directly from the
 * MotionEvent's per-pointer getters, so a second finger's position can be read.
 */
package com.bridabex.subway;

import android.view.MotionEvent;

final class MultiTouchPointerEvent extends PointerEvent
{
	protected MultiTouchPointerEvent(MotionEvent event)
	{
		super(event);
	}

	@SuppressWarnings("deprecation")
    @Override
    public final float getXByIndex( int pointerIndex ) {
        return event.getX( pointerIndex );
    }
    
	@SuppressWarnings("deprecation")
    @Override
    public final float getYByIndex( int pointerIndex ) {
        return event.getY( pointerIndex );
    }
   
}
