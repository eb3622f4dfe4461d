package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.bridabex.subway.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Holds the sauce layers; each new sauce is added on top and the earlier ones
 *  move on by one position **/
public final class SauceLayersView extends RelativeLayout
{
  List<SauceLayerView> layers = new ArrayList<SauceLayerView>();
  
  /** Shared slide animations **/
  static Animation slideUpAnimation, slideDownAnimation;
  
  Handler handler;
  
  public SauceLayersView(Context context)
  {
    super(context);
    
    setMinimumWidth(200);
    setMinimumHeight(200);
    
    // Each new instance replaces the shared animations.
    slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.build_sauce_layer_translate_up);
    slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.build_sauce_layer_translate_down);
    // The new layer starts sliding 20 ms late.
    slideDownAnimation.setStartOffset(20);
    
    handler = new Handler();
  }
  
  /**
   * Adds a new sauce to the view with an animation and moves the
   * other sauces on by one position
   */
  public final boolean addSauceLayer(String assetImage)
  {
    boolean uniqueLayer = true;
    // Text after the first comma is dropped, before the name is compared with the stored ones.
    int index = assetImage.trim().contains(",") ? assetImage.indexOf(",") : assetImage.length();                     
    assetImage = assetImage.substring(0, index).trim();
    
    for (SauceLayerView layer : layers)
    {
      // Make sure layer isn't already added
      if (layer != null && assetImage.equals(layer.getImageName()))
      {
        uniqueLayer = false;
        break;
      }
    }
    
    if (uniqueLayer || layers.size() == 0)
    {
      // Adds as first item for animation purposes
      layers.add(0, new SauceLayerView(getContext()));
      layers.get(0).addImage(assetImage);

      addView(layers.get(0));
      
      // Let the layers draw outside the bounds while animating
      setClipChildren(false);
      
      for (SauceLayerView layer : layers)
      {
        // Move the other sauces on by one position
        if (layer != null && !layer.getImageName().equals(layers.get(0).getImageName()))
        {
          // Each step counts from the target rather than the drawn position, so quick adds add up;
          // past 4 a layer is no longer drawn.
          layer.setPosition((byte)(layer.getTargetPosition() + 1));
        }
      }
      
      // Slide the new layer down into place
      layers.get(0).startAnimation(slideDownAnimation);
    }
    
    // false means the sauce was already present and nothing was added.
    return uniqueLayer;
  }
}
