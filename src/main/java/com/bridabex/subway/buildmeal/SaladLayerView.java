/*
 * Draws a salad as stacked layer bitmaps keyed by food item key, in the order of the current menu
 * item's sorted food items, with an optional frame animation on top. addLayer loads a bitmap for
 * an item, replaces any layer under the same key and reloads the order list. onDraw then draws
 * each item, repeating meats and cheeses for quantities 2 and 3. setLayerNames starts the frame
 * animation, whose listener changes alpha and frameIndex; onDraw crossfades the current frame over
 * the next using those fields.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.ordering.CachedLayer;

import java.util.HashMap;

public final class SaladLayerView extends ZoomableLayerView implements LayerCallback
{
  public SaladLayerView(Context context)
  {
    super(context);
    
    // The base class leaves these matrices and the layer map unset, and its onSizeChanged reads
    // baseMatrix, so they must exist before the first layout.
    baseMatrix = new Matrix();
    savedMatrix = new Matrix();
    layerBitmaps = new HashMap<String, CachedLayer>();
    drawMatrix = new Matrix();
    tempMatrix = new Matrix();
    paint = new Paint();
    
    setMinimumWidth(200);
    setMinimumHeight(200);
  }

  /**
   * Draws each layer bitmap with baseMatrix; meats and cheeses are drawn again
   * for quantities above one, using the layer's stored offsets and rotations
   */
  @Override
  protected final void onDraw(Canvas c)
  {
    drawMatrix.set(baseMatrix);
    drawMatrix.postTranslate(offsetX, offsetY);
    
    // Draw Layer bitmaps
    for (OrderFoodItemEntity orderFoodItemEntity : orderItems)
    {
      CachedLayer keyedBitmap;
      
      // The layer or its bitmap may be missing, so check for null
      drawMatrix.set(baseMatrix);
      drawMatrix.postTranslate(offsetX, offsetY);
      // Items without a loaded layer, or whose bitmap failed to load, are skipped.
      keyedBitmap = layerBitmaps.get(orderFoodItemEntity.foodItem.key);
      if (keyedBitmap != null && keyedBitmap.bitmap != null)
      {
        tempMatrix.set(drawMatrix);
        drawBitmap(c, keyedBitmap.bitmap, tempMatrix, null);

        // Meat layers other than toasted_layer.png, and cheese layers, are drawn once more for
        // each extra portion, up to three copies.
        if ((keyedBitmap.orderFoodItem.foodItem.category2.equals("Meat") && !keyedBitmap.orderFoodItem.foodItem.imageName.equals("toasted_layer.png")) || 
            keyedBitmap.orderFoodItem.foodItem.category2.equals("Cheese"))
        {
          // second layer bitmap
          tempMatrix.set(drawMatrix);
          if (keyedBitmap.orderFoodItem.quantity > 1)
          {
            // use the stored offset and rotation, or a fixed offset
            if (keyedBitmap.placements.length > 1)
            {
              // The stored placement is pre-applied, so its offset and rotation act in bitmap
              // pixels before scaling; the fallback shifts by 20, 6 screen pixels after it.
              tempMatrix.preTranslate(keyedBitmap.placements[1].position.x, keyedBitmap.placements[1].position.y);
              tempMatrix.preRotate(keyedBitmap.placements[1].rotation.floatValue());
            }
            else tempMatrix.postTranslate(20, 6);
            
            drawBitmap(c, keyedBitmap.bitmap, tempMatrix, null);
          }

          // third layer bitmap
          tempMatrix.set(baseMatrix);
          // The third copy starts from baseMatrix, so unlike the first two it lacks the offset
          // added in drawMatrix.
          if (keyedBitmap.orderFoodItem.quantity > 2)
          {
            if (keyedBitmap.placements.length > 2)
            {
              tempMatrix.preTranslate(keyedBitmap.placements[2].position.x, keyedBitmap.placements[2].position.y);
              tempMatrix.preRotate(keyedBitmap.placements[2].rotation.floatValue());
            }
            else tempMatrix.postTranslate(13, 4);
            
            drawBitmap(c, keyedBitmap.bitmap, tempMatrix, null);

            // reset tempMatrix
            tempMatrix.set(drawMatrix);
          }
        }
      }
    }

    // Stack Bitmaps on top of each other, cycle opacity to make a 'grow' animation happen
    if (layerNames != null)
    {
      paint.setAlpha(255);

      // Next frame, drawn opaque underneath
      if (nextBitmap == null && frameIndex < layerNames.length-1) nextBitmap = SubwayApplication.loadFoodImage(null, layerNames[frameIndex+1], true, bitmapWidth, bitmapHeight, null, null, true);
      if (frameIndex < layerNames.length-1) drawBitmap(c, nextBitmap, drawMatrix, paint);

      // Current frame, drawn with the current alpha
      if (currentBitmap == null) currentBitmap = SubwayApplication.loadFoodImage(null, layerNames[frameIndex], true, bitmapWidth, bitmapHeight, null, null, true);

      // Maps alpha 0-100 to paint alpha 0-255: 50 gives 127 and 100 gives 255, so the current
      // frame fades over the next.
      paint.setAlpha((int)(2.55*alpha));
      drawBitmap(c, currentBitmap, drawMatrix, paint);
    }
  }
  
  // Add an image to canvas
  @Override
  public final void addLayer(OrderFoodItemEntity orderFoodItemEntity, BuildViewActivity activity, boolean fromMenu)
  {
    CachedLayer previous2 = layerBitmaps.get(orderFoodItemEntity.foodItem.key);

    String image = orderFoodItemEntity.foodItem.saladLayerImageName.trim();
    // A %d in the image name is filled with the quantity; a name ending in _%d.png with quantity 2
    // ends in _2.png.
    if (orderFoodItemEntity.foodItem.saladLayerImageName.trim().contains("%d")) image = String.format(image, orderFoodItemEntity.quantity);
    
    // Bitmap loading runs outside the lock; only the map swap is synchronized, as in removeItem.
    CachedLayer keyedBitmap = createLayer(image, orderFoodItemEntity, activity, fromMenu);

    synchronized(layerBitmaps) {
      if (previous2 != null)
      {
        layerBitmaps.remove(orderFoodItemEntity.foodItem.key);
      }
      layerBitmaps.put(orderFoodItemEntity.foodItem.key, keyedBitmap);
    }
    
    // onDraw walks orderItems, so a layer shows only if its item is among the current menu item's
    // sorted food items.
    reloadOrderItems();
    postInvalidate();
  }
  
  @Override
  public final void refresh() { postInvalidate(); }
  
  @Override
  public final void setCallback(LayerCallback callback) { this.callback = callback; }

  /** As the callback of the first sauce layer: redraw when its frames are done **/
  public final void onStart() {}

  public final void onFinish() { refresh(); }
  
  @Override
  public final void addImage(String imageName)
  {
    // This placeholder item gets null where the base addImage passes a variant and several more
    // copies of the name.
    FoodItemEntity foodItem = new FoodItemEntity(1, 1, 1, "", "", "", "", imageName, imageName, imageName, imageName,
        imageName, imageName, imageName, imageName, 1, 1, 1, imageName, imageName, 1, null, null, true, "", "", "",
        true, 0, null, null, null, null, null, null, 0);
    
    OrderFoodItemEntity ofie = new OrderFoodItemEntity(1, 1, 1, "", 1, "", foodItem, null, null);

    addLayer(ofie, null, true);
  }
  
  @Override
  public final void setLayerNames(String[] layerNames, int secondsVisible)
  {
    this.layerNames = layerNames;
    if (layerNames == null) clearAnimation();
    else
    {
      // Example: 2000 gives 50 steps and an opacityStep of 3, so alpha climbs 0, 3, ... 102 and
      // the fade finishes after 34 ends of 40 ms each.
      int steps = secondsVisible / 40;
      alpha = 0;
      int opacityStep = (100/steps)+1;
      frameIndex = 0;
      Animation layerAnimation = new TranslateAnimation(0, 0, 0, 0);
      layerAnimation.setDuration(40);
      // Reverse mode never advances frames, so frameIndex stays 0 and the callback fires once
      // alpha reaches 100.
      layerAnimation.setAnimationListener(new LayerAnimationListener(this, this, 0, 40, opacityStep, true));
      startAnimation(layerAnimation);
      
      if (this.callback != null) callback.onStart();
    }
  }
}
