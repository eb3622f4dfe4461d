/*
 * Runs a layer view's frame animation as a chain of short empty animations. Each time one ends,
 * onAnimationEnd shifts the view's alpha by the opacity step. It then starts the next frame,
 * replays the current one, or reports the end to the owner's callback. Going forward, alpha counts
 * down and wraps to 100 to mark a frame change; in reverse it counts up until it reaches 100.
 * Before a new frame the owner's two cached bitmaps are recycled and cleared, so onDraw loads
 * fresh ones.
 */
package com.bridabex.subway.buildmeal;

import android.view.animation.Animation;

/** 
 * Steps the opacity of a layer view's frame animation each time the animation
 * ends and moves on to the next frame
 */
final class LayerAnimationListener implements Animation.AnimationListener
{
  /**
   * Supplies the cached bitmaps and callback; in the shown calls it is the same view as the one
   * whose alpha changes.
   */
  final ZoomableLayerView owner;
  
  private int step, duration, frame;
  boolean reverse = false;
  private ZoomableLayerView view;
  
  public LayerAnimationListener(ZoomableLayerView view, ZoomableLayerView zlv, int frameIndex, int duration, int opacityStep, boolean reverse)
  {
    this.owner = view;
    this.view = zlv;
    this.reverse = false;
    this.frame = frameIndex;
    this.duration = duration;
    this.step = opacityStep;
    this.reverse = reverse;
  }

  /**
   * Reverse example with step 13 from alpha 0: 13, 26, ... 104 after eight ends, and then the fade
   * is done.
   */
  public final void onAnimationEnd(Animation animation)
  {
    if (!reverse)
    {
      view.alpha -= step;
      // Reaching 0 or below resets alpha to 100, which the check below reads as the cue for the
      // next frame.
      if (view.alpha <= 0) view.alpha = 100;
    }
    else
    {
      view.alpha += step;
    }
    
    if (!reverse)
    {
      if (view.alpha >= 100 && view.layerNames != null && frame < view.layerNames.length-1)
      {
        if (owner.currentBitmap != null) owner.currentBitmap.recycle();
        owner.currentBitmap = null;
        if (owner.nextBitmap != null) owner.nextBitmap.recycle();
        owner.nextBitmap = null;

        view.frameIndex = frame+1;
        
        // A new listener with frame + 1 takes over; this one is finished.
        view.startFrameAnimation(frame+1, duration, step, reverse);
      }
      else if (owner.layerNames != null && frame < view.layerNames.length-1)
      {
        // replay animation
        view.startFrameAnimation(frame, duration, step, reverse);
      }
      else
      {
        if (owner.callback != null) owner.callback.onFinish();
        frame++;
        view.alpha = 100;
      }
    }
    else
    {
      // In reverse mode frames never advance; an alpha past 100, such as 104, is set back to 100.
      if (view.alpha >= 100 && view.layerNames != null)
      {
        if (owner.currentBitmap != null) owner.currentBitmap.recycle();
        owner.currentBitmap = null;
        if (owner.nextBitmap != null) owner.nextBitmap.recycle();
        owner.nextBitmap = null;
        
        view.alpha = 100;
  
        if (owner.callback != null) owner.callback.onFinish();
      }
      else if (owner.layerNames != null)
      {
        // replay animation
        view.startFrameAnimation(frame, duration, step, reverse);
      }      
    }
    view.invalidate();
  }

  public final void onAnimationRepeat(Animation animation) {}
  
  public final void onAnimationStart(Animation animation) {}
}
