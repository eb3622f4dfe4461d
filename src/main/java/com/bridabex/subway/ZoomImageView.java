package com.bridabex.subway;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view that supports dragging, pinch zoom and double-tap zoom
 */
public final class ZoomImageView extends CustomImageView {

    /**
     * Matrix`s created to zoom the bitmap
     */
    Matrix currentMatrix = new Matrix(), savedMatrix = new Matrix(), initialMatrix = new Matrix();
    /**
     * No touch interaction in progress
     */
    final int MODE_NONE = 0;
    /**
     * When in {@link ZoomImageView#MODE_DRAG} we can move around the screen
     */
    final int MODE_DRAG = 1;
    /**
     * {@link ZoomImageView#MODE_ZOOM} Allows us to zoom in and out
     */
    final int MODE_ZOOM = 2;
    /**
     * Default context
     */
    Context context;
    /**
     * Min zoom we allow our zoom`ed out to see
     */
    float minZoom = 2.0f;
    /**
     * Gesture detector handling double taps
     */
    GestureDetector gestureDetector;
    /**
     * X translation based on movement
     */
    float translateX = 0.0f;
    /**
     * Y translation based on movement
     */
    float translateY = 0.0f;
    /**
     * Starting point of the touch on the image
     */
    PointF startPoint, midPoint;
    /**
     * Current zoom in intensity
     */
    float zoomInStep = 1.035f;
    /**
     * Current zoom out intensity
     */
    float zoomOutStep = 0.96618f;
    /**
     * Max zoom in we allow
     */
    float maxZoom = 3.97f;
    /**
     * Amount of steps in an animation sequence used for zooming {@link DoubleTapListener}
     */
    int animationSteps = 20;
    /**
     * Touch mode
     */
    int touchMode = 0;

    /**
     * Distance of touch start point
     */
    float startDistance;

    /**
     * Constructor for view
     * 
     * @param context current context
     */
    public ZoomImageView(Context context) {
        super(context);
        super.setClickable(true);
        this.context = context;
        // Initialize matrice
        resetMatrices();
        // Look for double tap listener
        gestureDetector = new GestureDetector(context, new DoubleTapListener(this));
        // Initialize image matrice
        setImageMatrix(currentMatrix);
        // Initialize scale type
        setScaleType(ImageView.ScaleType.MATRIX);
        // One finger drags. A second finger more than 10 px away switches to pinch zoom. Every
        // event also goes to gestureDetector for double taps, and its result is this listener's
        // result.
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                PointerEvent pe = PointerEvent.create(event);
                if (getDrawable() != null) {
                    // Masking drops the pointer index bits, so a second finger's down or up
                    // matches whichever finger it was.
                    switch (pe.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            savedMatrix.set(currentMatrix);
                            startPoint.set(pe.getX(), pe.getY());
                            touchMode = MODE_DRAG;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            startDistance = spacing(pe);
                            // Fingers closer than 10 px are ignored, which keeps startDistance
                            // away from zero in the zoom ratio.
                            if (startDistance > 10f) {
                                savedMatrix.set(currentMatrix);
                                midPoint(midPoint, pe);
                                touchMode = MODE_ZOOM;
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // After a finger lifts, moves are ignored until a new ACTION_DOWN; the
                            // remaining finger does not resume dragging.
                            touchMode = MODE_NONE;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (touchMode == MODE_DRAG) {
                                float[] matrixValues = new float[9];
                                savedMatrix.getValues(matrixValues);
                                Bitmap bitmap = Utilities.getBitmapFromDrawable(getDrawable());
                                float x, y;
                                // Half the scaled bitmap size. The clamps keep the image center
                                // inside the view. For example, a view 400 wide with a scaled
                                // image 600 wide lets the x translation run from -300 to 100.
                                float width = (bitmap.getWidth() * matrixValues[Matrix.MSCALE_X]) / 2, height = (bitmap
                                        .getHeight() * matrixValues[Matrix.MSCALE_Y]) / 2;
                                // Each move starts from savedMatrix, so x and y are the total
                                // offset since the drag began, not a step.
                                currentMatrix.set(savedMatrix);

                                if (matrixValues[Matrix.MTRANS_X] + width + pe.getX() - startPoint.x < 0.0f) {
                                    x = -matrixValues[Matrix.MTRANS_X] - width;
                                }
                                else if (matrixValues[Matrix.MTRANS_X] + pe.getX() - startPoint.x > getWidth() - width) {
                                    x = getWidth() - width - matrixValues[Matrix.MTRANS_X];
                                }
                                else {
                                    x = pe.getX() - startPoint.x;
                                }

                                if (matrixValues[Matrix.MTRANS_Y] + height + pe.getY() - startPoint.y < 0.0f) {
                                    y = -matrixValues[Matrix.MTRANS_Y] - height;
                                }
                                else if (matrixValues[Matrix.MTRANS_Y] + pe.getY() - startPoint.y > getHeight() - height) {
                                    y = getHeight() - height - matrixValues[Matrix.MTRANS_Y];
                                }
                                else {
                                    y = pe.getY() - startPoint.y;
                                }
                                currentMatrix.postTranslate(x, y);

                            }
                            else if (touchMode == MODE_ZOOM) {
                                float[] matrixValues = new float[9];
                                savedMatrix.getValues(matrixValues);
                                float currentDistance = spacing(pe);
                                if (currentDistance > 10f) {
                                    float scale;
                                    // Clamp the resulting scale between min and max zoom
                                    if (currentDistance / startDistance * matrixValues[Matrix.MSCALE_X] > maxZoom) {
                                        scale = maxZoom / matrixValues[Matrix.MSCALE_X];
                                    }
                                    else if (currentDistance / startDistance * matrixValues[Matrix.MSCALE_X] < minZoom) {
                                        scale = minZoom / matrixValues[Matrix.MSCALE_X];
                                    }
                                    else {
                                        scale = currentDistance / startDistance;
                                    }
                                    currentMatrix.set(savedMatrix);
                                    // Scales about the midpoint captured when the second finger
                                    // went down, not the current one.
                                    currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                                }
                            }
                            break;
                    }
                    setImageMatrix(currentMatrix);
                }
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Reset view to default settings
     */
    private void resetMatrices() {
        // Matrix.set(null) resets to identity. startDistance is 1 rather than 0 so a ratio is
        // never divided by zero.
        currentMatrix.set(null);
        savedMatrix.set(null);
        initialMatrix.set(null);
        translateX = 0.0f;
        translateY = 0.0f;
        touchMode = 0;
        startPoint = new PointF();
        midPoint = new PointF();
        startDistance = 1f;
    }

    /**
     * Resets the view and fits the image again shortly after a size change
     */
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrices();
        // Fits 50 ms after a size change, starting from the identity matrices resetMatrices just
        // set.
        postDelayed(fitTask, 50);
    }

    private static float spacing(PointerEvent event) {
        // Needs two pointers; on the single-pointer fallback getXByIndex(1) throws
        // IllegalArgumentException.
        float x = event.getXByIndex(0) - event.getXByIndex(1);
        float y = event.getYByIndex(0) - event.getYByIndex(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static void midPoint(PointF point, PointerEvent event) {
        float x = event.getXByIndex(0) + event.getXByIndex(1);
        float y = event.getYByIndex(0) + event.getYByIndex(1);
        point.set(x / 2, y / 2);
    }

    
    /**
     * Bound to the creating thread's looper; DoubleTapListener posts updateMatrixTask here from
     * its worker thread.
     */
    Handler handler = new Handler();

    /**
     * Applies the current matrix while animating
     */
    Runnable updateMatrixTask = new Runnable() {
        public void run() {
            setImageMatrix(currentMatrix);
            invalidate();
        }
    };

    /**
     * Scales the image to the min zoom and centers it in the view
     */
    Runnable fitTask = new Runnable() {

        public void run() {
            int height = getHeight();
            int width = getWidth();
            // Get image dimensions
            // Then scale down according to the width that was set
            Drawable d = getDrawable();
            if (d != null) {
                int intrinsicHeight = d.getIntrinsicHeight();
                int intrinsicWidth = d.getIntrinsicWidth();
                Matrix m = savedMatrix;
                savedMatrix.set(currentMatrix);
                currentMatrix.set(m);
                // midPoint is (0,0) right after a reset, so this scales about the origin.
                currentMatrix.postScale(minZoom, minZoom, midPoint.x, midPoint.y);
                setImageMatrix(currentMatrix);
                // Center the image
                translateY = (float)height - (minZoom * intrinsicHeight);
                translateX = (float)width - (minZoom * intrinsicWidth);
                translateY /= 2.0f;
                translateX /= 2.0f;
                savedMatrix.set(currentMatrix);
                currentMatrix.postTranslate(translateX, translateY);
                // The fitted state is kept as the target that a double-tap zoom out returns to.
                initialMatrix.set(currentMatrix);
                setImageMatrix(currentMatrix);
            }
        }
    };

    /**
     * Change the default bitmap
     * 
     */
    @Override
    public final void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }
}
