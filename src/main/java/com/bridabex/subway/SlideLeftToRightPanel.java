package com.bridabex.subway;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A panel that slides its content in from the left. The first child is the handle and the last
 * child the content; with a single child that child is both. A tap on the handle opens or closes
 * the content; a drag (SlidePanelGestureListener) moves it, and on release or fling
 * animationRunnable settles it open or closed.
 */
public class SlideLeftToRightPanel extends LinearLayout {
    int state = PanelState.READY;
    /** LinearLayout orientation: 1 = vertical. */
    int orientation;
    /** 0 = top, 2 = left: the side the content slides in from. */
    int position = 2;
    float velocity;
    float trackX;
    float trackY;
    boolean contentWasVisible;
    View content;
    int contentWidth;
    int contentHeight;
    private View handle;
    private boolean overlayEnabled;
    private GestureDetector gestureDetector;

    final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            boolean open;
            if (state == PanelState.FLYING) {
                // A fling away from the panel's side opens it.
                open = velocity > 0;
            } else {
                float track = (orientation == 1) ? trackY : trackX;
                float size = (orientation == 1) ? contentHeight : contentWidth;
                open = Math.abs(track) < size / 2;
            }
            setOpen(open);
        }
    };

    public SlideLeftToRightPanel(Context context) {
        super(context);
    }

    public SlideLeftToRightPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static float clampOffset(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        orientation = getOrientation();
        position = (orientation == 1) ? 0 : 2;
        if (getChildCount() == 0) {
            return;
        }
        handle = getChildAt(0);
        content = getChildAt(getChildCount() - 1);
        gestureDetector = new GestureDetector(getContext(), new SlidePanelGestureListener(this));
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == PanelState.READY && handle != content) {
                    setOpen(content.getVisibility() != View.VISIBLE);
                }
            }
        });
        handle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                int action = event.getAction();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    if (state == PanelState.TRACKING) {
                        post(animationRunnable);
                        return true;
                    }
                    if (state == PanelState.PREPARING) {
                        // A drag that never moved: put the content back as it was.
                        setOpen(contentWasVisible);
                        return true;
                    }
                }
                // While dragging the touch is ours, so the handle's click does not fire.
                return state != PanelState.READY;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (content != null) {
            contentWidth = content.getWidth();
            contentHeight = content.getHeight();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (state == PanelState.TRACKING || state == PanelState.FLYING) {
            canvas.translate(trackX, trackY);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * While enabled the panel is drawn over its siblings when it opens.
     */
    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }

    public void setOpen(boolean open) {
        state = PanelState.READY;
        trackX = 0;
        trackY = 0;
        velocity = 0;
        if (content != null && content != handle) {
            content.setVisibility(open ? View.VISIBLE : View.GONE);
        }
        if (open && overlayEnabled) {
            bringToFront();
        }
        invalidate();
    }
}
