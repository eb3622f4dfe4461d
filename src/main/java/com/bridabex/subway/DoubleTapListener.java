/*
 * Animates double-tap zoom for ZoomImageView. onDown returns true so the GestureDetector keeps
 * tracking the touch and can report the double tap. onDoubleTap picks a direction from the current
 * X scale and starts a background thread. Over animationSteps passes, that thread scales the
 * view's currentMatrix, recenters it and posts updateMatrixTask to the view's handler, which
 * applies the matrix. The thread writes currentMatrix directly, the same matrix the view's touch
 * listener changes.
 */
package com.bridabex.subway;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    private final ZoomImageView imageView;

    DoubleTapListener(ZoomImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public final boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        // Animate to the max zoom, or back to the min zoom once the max is reached
        ZoomImageView imageView = this.imageView;
        // With no drawable nothing is scaled, yet the double tap is still reported as handled.
        if (imageView.getDrawable() != null) {
            float[] matrixValues = new float[9];
            imageView.currentMatrix.getValues(matrixValues);
            // Below maxZoom the whole animation zooms in; at or above it, the animation zooms out,
            // so repeated double taps toggle. The direction is fixed before the thread starts.
            final boolean zoomIn = matrixValues[Matrix.MSCALE_X] < imageView.maxZoom;
            Thread doubleTapThread = new Thread() {

                @Override
                public void run() {
                    // Converted once per animation; its width and height feed every center
                    // calculation below.
                    Bitmap bitmap = Utilities.getBitmapFromDrawable(imageView.getDrawable());
                    // Loop the scaling action
                    float currentScale;
                    for (int count = 0; count < imageView.animationSteps; count++) {
                        // Get current matrix values on each loop
                        float[] currentValues = new float[9];
                        imageView.currentMatrix.getValues(currentValues);
                        // Handle scale steps
                        // Check if we can scale and get the current value
                        if (zoomIn) {
                            currentScale = imageView.zoomInStep;
                        }
                        else {
                            currentScale = imageView.zoomOutStep;
                        }
                        // Don't get too zoomed in
                        if (currentValues[Matrix.MSCALE_X] * currentScale > imageView.maxZoom) {
                            // Caps the step so the scale lands exactly on the bound; e.g. at scale
                            // 3.9 a 1.035 step would give about 4.04, so the step becomes 3.97 /
                            // 3.9 ≈ 1.018.
                            currentScale = imageView.maxZoom / currentValues[Matrix.MSCALE_X];
                        }
                        // Don't get too zoomed out
                        else if (currentValues[Matrix.MSCALE_X] * currentScale < imageView.minZoom) {
                            currentScale = imageView.minZoom / currentValues[Matrix.MSCALE_X];
                        }
                        // The last step lands exactly on max zoom when zooming in,
                        // or on min zoom when zooming out
                        if (count == (imageView.animationSteps - 1)) {
                            // On the final pass the step is replaced outright, so the animation
                            // ends exactly on maxZoom or minZoom whatever scale the earlier steps
                            // reached.
                            if (zoomIn) {
                                currentScale = imageView.maxZoom / currentValues[Matrix.MSCALE_X];
                            }
                            else {
                                currentScale = imageView.minZoom / currentValues[Matrix.MSCALE_X];
                            }
                        }
                        // Despite the names, heightComp and widthComp are half the scaled bitmap
                        // width and height, so initialHeight and initialWidth are the image
                        // center's X and Y before this step.
                        float heightComp = bitmap.getWidth() * currentValues[Matrix.MSCALE_X] / 2;
                        float widthComp = bitmap.getHeight() * currentValues[Matrix.MSCALE_Y] / 2;

                        float initialHeight = currentValues[Matrix.MTRANS_X] + heightComp;
                        float initialWidth = currentValues[Matrix.MTRANS_Y] + widthComp;

                        // Scale the matrix according to the set value
                        imageView.currentMatrix.postScale(currentScale, currentScale);
                        // Reread after scaling so the new scale and translation give the moved
                        // center.
                        imageView.currentMatrix.getValues(currentValues);

                        // Move the image so its center stays where it was before scaling
                        float currentHeight = currentValues[Matrix.MTRANS_X]
                                + bitmap.getWidth() * currentValues[Matrix.MSCALE_X] / 2;
                        float currentWidth = currentValues[Matrix.MTRANS_Y]
                                + bitmap.getHeight() * currentValues[Matrix.MSCALE_Y] / 2;
                        // postScale without a pivot scales about the origin and shifts the center;
                        // this translation puts the center back where it was.
                        float xFixed = -currentHeight + initialHeight;
                        float yFixed = -currentWidth + initialWidth;
                        imageView.currentMatrix.postTranslate(xFixed, yFixed);

                        // When zooming out, move the center step by step back to its initial position
                        if (!zoomIn) {
                            float[] initialValues = new float[9];

                            imageView.initialMatrix.getValues(initialValues);

                            // Initial center of image
                            float initialCenterX = initialValues[Matrix.MTRANS_X]
                                    + (bitmap.getWidth() * initialValues[Matrix.MSCALE_X]) / 2, initialCenterY = initialValues[Matrix.MTRANS_Y]
                                    + (bitmap.getHeight() * initialValues[Matrix.MSCALE_Y]) / 2;

                            imageView.currentMatrix.getValues(currentValues);

                            // Current center of image
                            float currentCenterX = currentValues[Matrix.MTRANS_X]
                                    + (bitmap.getWidth() * currentValues[Matrix.MSCALE_X]) / 2, currentCenterY = currentValues[Matrix.MTRANS_Y]
                                    + (bitmap.getHeight() * currentValues[Matrix.MSCALE_Y]) / 2;

                            // Dividing by the passes left closes a share of the remaining gap each
                            // time; on the last pass the divisor is 1, so the center reaches
                            // initialMatrix's center.
                            float translateX = (-currentCenterX + initialCenterX) / (imageView.animationSteps - count), translateY = (-currentCenterY + initialCenterY)
                                    / (imageView.animationSteps - count);
                            imageView.currentMatrix.postTranslate(translateX, translateY);
                        }

                        // The thread never calls setImageMatrix itself; each step is applied only
                        // through this posted task.
                        imageView.handler.post(imageView.updateMatrixTask);

                        try {
                            // About 10 ms between passes, so the default 20 passes take roughly
                            // 200 ms plus the work in each.
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e) {}
                    }
                }
            };
            // The anonymous Thread above serves only as the Runnable of this new Thread, which is
            // the one started.
            new Thread(doubleTapThread).start();
        }
        return true;
    }

}
