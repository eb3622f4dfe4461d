/*
 * Shows one sauce image that sits at one of five offsets and slides between them. The offsets come
 * from the bitmap size in onSizeChanged. onDraw scales them by baseMatrix's current scale and
 * draws at currentPosition. setPosition starts a translate animation from the last offset to the
 * new one. Shortly before that animation ends, it is cleared and currentPosition is set to
 * targetPosition, so the drawn offset changes only when the slide stops.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class SauceLayerView extends SingleItemView
{
  /** Position option 0-4 **/
  byte currentPosition = 0, targetPosition = 0;
  /**
   * lastPosition begins as the position0 object itself, so the values set in onSizeChanged apply
   * to the first slide.
   */
  private PointF position0 = new PointF(0, 0), lastPosition = position0, position1 = new PointF(0, 0), position2 = new PointF(0, 0),
      position3 = new PointF(0, 0), position4 = new PointF(0, 0);

  public SauceLayerView(Context context)
  {
    super(context);
    
    // drawMatrix and tempMatrix share one Matrix object.
    drawMatrix = tempMatrix = new Matrix();
  }  

  /**
   * Because the positions depend on the view size, they are set
   * once the View size is known
   */
  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    position0.set(0, this.bitmapHeight * 0.01f);
    // Example with the default 450x300 bitmap: position1 is (90, -39), position2 is (180, -48) and
    // position4 is (495, 3); bitmapWidth/5 is integer division.
    position1.set((bitmapWidth/5) * 1, -(this.bitmapHeight * 0.13f));
    position2.set((bitmapWidth/5) * 2,  -(this.bitmapHeight * 0.16f));
    position3.set((bitmapWidth/5) * 3, -(this.bitmapHeight * 0.11f));
    position4.set((bitmapWidth/5) * 5.5f, this.bitmapHeight * 0.01f);
    super.onSizeChanged(w, h, oldw, oldh);
  }
  
  @Override
  public final void addImage(String imageName)
  {
    currentPosition = 0;
    super.addImage(imageName);
  }
  
  @Override
  protected final void onDraw(Canvas c)
  {
    drawMatrix.set(baseMatrix);
    
    if (layer != null)
    {
      if (layer.scale != 1f) drawMatrix.postScale(layer.scale, layer.scale);
      
      // Move the layer to its current position
      final float[] values = new float[9];
      // Offsets are multiplied by the current zoom, so at scale 2 position1 adds (180, -78).
      baseMatrix.getValues(values);
      
      switch(currentPosition)
      {
        case 0:
          drawMatrix.postTranslate(position0.x * values[Matrix.MSCALE_X], position0.y * values[Matrix.MSCALE_Y]);
          break;
        case 1:
          drawMatrix.postTranslate(position1.x * values[Matrix.MSCALE_X], position1.y * values[Matrix.MSCALE_Y]);
          break;
        case 2:
          drawMatrix.postTranslate(position2.x * values[Matrix.MSCALE_X], position2.y * values[Matrix.MSCALE_Y]);
          break;
        case 3:
          drawMatrix.postTranslate(position3.x * values[Matrix.MSCALE_X], position3.y * values[Matrix.MSCALE_Y]);
          break;
        case 4:
          drawMatrix.postTranslate(position4.x * values[Matrix.MSCALE_X], position4.y * values[Matrix.MSCALE_Y]);
          break;
        default:
          // A position outside 0-4 draws nothing.
          return;
      }
      
      // Draw bitmap
      drawBitmap(c, layer.bitmap, drawMatrix, null);
    }
  }
  
  public final int getTargetPosition() { return targetPosition; }
  
  /**
   * Animate the layer from its last position to the new one and store it as target position
   */
  public final void setPosition(byte newPosition)
  {
    Animation animation = null;

    switch(newPosition)
    {
      case 0:
        // The slide moves by the difference of the unscaled offsets, starting from where the view
        // is drawn now.
        animation = new TranslateAnimation(0, position0.x - lastPosition.x, 0, position0.y - lastPosition.y);
        lastPosition = position0;
        break;
      case 1:
        animation = new TranslateAnimation(0, position1.x - lastPosition.x, 0, position1.y - lastPosition.y);
        lastPosition = position1;
        break;
      case 2:
        animation = new TranslateAnimation(0, position2.x - lastPosition.x, 0, position2.y - lastPosition.y);
        lastPosition = position2;
        break;
      case 3:
        animation = new TranslateAnimation(0, position3.x - lastPosition.x, 0, position3.y - lastPosition.y);
        lastPosition = position3;
        break;
      case 4:
        animation = new TranslateAnimation(0, position4.x - lastPosition.x, 0, position4.y - lastPosition.y);
        lastPosition = position4;
        startAnimation(animation);
        break;
      default:
        // Outside 0-4 no slide starts; currentPosition changes at once, which hides the layer in
        // onDraw.
        currentPosition = newPosition;
    }
  
    if (animation != null)
    {
      animation.setDuration(430);
      
      // Shortly before the animation ends, stop it and draw at the target position
      postDelayed(new Runnable()
      {
        public final void run()
        {
          clearAnimation();
          // targetPosition is read when this runs, so it holds the newest target, even one set by
          // a later call.
          currentPosition = targetPosition;
          postInvalidate();
        }
      }, 410);
      
      startAnimation(animation);
    }
    
    // SauceLayersView reads this through getTargetPosition and adds one to move each older sauce
    // on.
    targetPosition = newPosition;
  }
}
