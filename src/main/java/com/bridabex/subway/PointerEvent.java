/*
 * Wraps a MotionEvent so touch code reads the action and coordinates through one type. create
 * tries the multi-touch subclass and falls back to this base class if loading that subclass raises
 * VerifyError. The base class answers only pointer index 0 for indexed queries.
 */
package com.bridabex.subway;

import android.view.MotionEvent;

public class PointerEvent {
    
    protected MotionEvent event;
    
    protected PointerEvent( MotionEvent event ) {
        this.event = event;
    }
    
    /**
     * A VerifyError here means the subclass failed verification on this runtime, so a
     * single-pointer wrapper is returned instead.
     */
    public static PointerEvent create( MotionEvent event ) {
        try {
        	return new MultiTouchPointerEvent(event);
        }
        catch (VerifyError e ) {
            return new PointerEvent(event);
        }
    }
    
    public final int getAction() {
        return event.getAction();
    }
    
    public final float getX() {
        return event.getX();
    }
    
    public float getXByIndex( int pointerIndex ) {
        checkPointerIndex(pointerIndex);
        return event.getX();
    }
    
    public final float getY() {
        return event.getY();
    }
    
    public float getYByIndex( int pointerIndex ) {
        checkPointerIndex(pointerIndex);
        return event.getY();
    }
    
    //==================================================================
    // Implementation
    //==================================================================
    private static void checkPointerIndex( int i ) {
        // Index 0 maps to the plain getX and getY; any index above 0 throws, so two-finger code
        // such as spacing fails instead of reading the first pointer twice.
        if( i > 0 ) {
            throw new IllegalArgumentException("Invalid pointer index for Donut/Cupcake");
        }
    }
}
