/*
 * Converts touch gestures into the slide panel's state and offsets. The first scroll event only
 * prepares the panel and makes its content visible. Later scroll events track the finger along the
 * panel's axis and redraw it, and a fling or a tap during tracking posts the panel's animation
 * runnable to finish the move.
 */
package com.bridabex.subway;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class SlidePanelGestureListener implements GestureDetector.OnGestureListener {
    float horizontalOffset, verticalOffset;
    final SlideLeftToRightPanel panel;
    SlidePanelGestureListener(SlideLeftToRightPanel slidePanel) {
        panel = slidePanel;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        panel.state = PanelState.FLYING;
        panel.velocity = panel.orientation == 1 ? velocityY : velocityX;
        panel.post(panel.animationRunnable);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int mPanelState = panel.state;
        float horizontalOffsetCalculated = 0.0F;
        float verticalOffsetCalculated = 0.0f;
        // The first scroll event of a drag resets the offsets, remembers whether the content was
        // already visible and shows it, but moves nothing yet.
        if(mPanelState == PanelState.READY) {
            horizontalOffset = verticalOffset = 0.0F;
            panel.state = PanelState.PREPARING;
            panel.contentWasVisible = (panel.content.getVisibility() == View.VISIBLE);
            if(!panel.contentWasVisible) {
                panel.content.setVisibility(View.VISIBLE);
            }
            return true;
        }

        if(panel.state != PanelState.TRACKING) {
            panel.state = PanelState.TRACKING;
        }

        if (panel.orientation == 1) {
            // The scroll distance is the previous position minus the current one, so subtracting
            // it adds up the finger's movement: distanceY values of -10 then -20 give an offset of
            // 30.
            verticalOffset -= distanceY;
            // The bounds given to clampOffset depend on position: position 0 uses -contentHeight
            // to 0, any other position 0 to contentHeight. The horizontal branch does the same
            // with position 2 and contentWidth.
            verticalOffsetCalculated = panel.position == 0 ? SlideLeftToRightPanel.clampOffset(verticalOffset, -panel.contentHeight, 0) : SlideLeftToRightPanel.clampOffset(verticalOffset,0, panel.contentHeight);
        }
        else {
            horizontalOffset -= distanceX;
            horizontalOffsetCalculated = panel.position == 2 ? SlideLeftToRightPanel.clampOffset(horizontalOffset,  -panel.contentWidth, 0) : SlideLeftToRightPanel.clampOffset(horizontalOffset, 0 , panel.contentWidth);
        }

        // Only the axis in use gets a computed value; the other stays 0. The panel is redrawn only
        // when a tracked value actually changes.
        if (horizontalOffsetCalculated != panel.trackX || verticalOffsetCalculated != panel.trackY) {
            panel.trackX = horizontalOffsetCalculated;
            panel.trackY = verticalOffsetCalculated;
            panel.invalidate();
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(panel.state == PanelState.TRACKING) {
            // A tap while tracking starts the animation with the current offsets, since there is
            // no fling velocity.
            panel.post(panel.animationRunnable);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }
}
