package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.bridabex.subway.PointerEvent;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.buildmeal.catering.AnimationCallback;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.FoodItemVariantEntity;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.CachedLayer;
import com.bridabex.subway.utility.OrderHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for all food item layers; provides panning, zooming and frame animations
 *
 * View uses these matrices to deal with transformations:
 * <ol>
 *   <li>drawMatrix is the matrix used when drawing to the screen - set from baseMatrix by the subclasses
 *   <li>baseMatrix the current transformation of the view - moved by dragging and scaled by pinching
 *   <li>savedMatrix holds baseMatrix at the start of a touch gesture
 *   <li>fitMatrix holds the fitted baseMatrix, used as target when zooming out
 * </ol>
 */
public abstract class ZoomableLayerView extends View
{
  // Constants
  protected static float toastedScale = 1.25f;
  /**
   * Not read by the classes shown here; the zoom animation uses animSteps.
   */
  protected static int defaultSteps = 50;
  
  // Fields
  protected List<OrderFoodItemEntity> orderItems = new ArrayList<OrderFoodItemEntity>();
  public CachedLayer layer = null;
  public Map<String, CachedLayer> layerBitmaps;
  protected boolean toasted = false;
  
  // Screen Matrices for zooming and positioning
  Matrix baseMatrix, savedMatrix, drawMatrix;
  /** Unaltered base Matrix fitted to the view, stored for animation  **/
  Matrix fitMatrix = new Matrix(), tempMatrix = new Matrix();
  
  /** Size bitmaps are loaded at, reduced on devices with little memory */
  int bitmapHeight = 300, bitmapWidth = bitmapHeight * 960 / 640;
  /** Initial bitmap size */
  int defaultHeight = bitmapHeight, defaultWidth = bitmapWidth;
  /** Current touch mode: 0 none, 1 drag, 2 pinch */
  int touchMode = 0;
  PointF touchStart = new PointF(), pinchCenter = new PointF();
  float pinchStartDistance = 1f;
  /* Initial X/Y position of Layers */
  protected final float defaultOffsetX = .08f, defaultOffsetY = .04f;
  protected float offsetX = defaultOffsetX, offsetY = defaultOffsetY;
  /** Animation **/
  protected LayerCallback callback;
  /** Is a View currently animating? **/
  boolean animating = false;
  /** Controls the zoom animation **/
  protected float translateX = 0f, translateY = 0f, zoomInStep = 1.035f, zoomOutStep = 0.96618f, minScale = 1f, maxScale = 1.98f;
  protected int animSteps = 20;
  /** Posted by {@link #animateZoom()} to redraw each step **/
  Runnable invalidateTask = new Runnable() { public final void run() { postInvalidate(); } };
  /** Used for playing the frames of an animation **/
  protected String[] layerNames = null;
  protected Paint paint;
  protected int frameIndex = 0, alpha = 100;
  /** Cache 2 bitmaps for animating transition between frames **/
  protected Bitmap currentBitmap = null, nextBitmap = null;
  protected WeakReference<BuildViewActivity> activityRef;

  /** Abstract methods **/
  public abstract void setCallback(LayerCallback callback);

  /** The callback is called once the frame animation ends, with the index of its last frame **/
  public final void setCallback(final AnimationCallback<Integer> frameCallback)
  {
    setCallback(new LayerCallback()
    {
      public void onStart() {}
      public void onFinish() { frameCallback.call(Integer.valueOf(frameIndex)); }
    });
  }
  public abstract void addLayer(OrderFoodItemEntity orderFoodItemEntity, BuildViewActivity activity, boolean fromMenu);  
  public abstract void refresh();
  public void setLayerNames(String[] layerNames, int secondsVisible) {}
  
  public ZoomableLayerView(Context context)
  {
    super(context);
    
    // Only before Honeycomb is the bitmap size cut to fit the heap; later versions keep the
    // default 300 x 450 set above.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      long availableMemory = Runtime.getRuntime().maxMemory() - (10 * 1024 * 1024); // keep 10 MB of the heap free
      
      // Reserve more memory on extra-high density displays
      if (SubwayApplication.getAppResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) availableMemory -= 12 * 1024 * 1024;
      
      // Calculate largest height/width of bitmap view area
      if (availableMemory < (30 * 1024 * 1024))
      {
        int shortestScreenLength = Math.min(SubwayApplication.getAppResources().getDisplayMetrics().heightPixels, SubwayApplication.getAppResources().getDisplayMetrics().widthPixels);
        // Example: 20 MB available is 20971520 / 100 / 4 / 1.5 = 34952, whose square root gives a
        // height of 186 and a width of 279.
        double area = (availableMemory / 100) / 4 / 1.5;
        long newHeight = (long) Math.sqrt(area);
        // The size only ever shrinks, and only when the result is under the shortest screen side.
        if (newHeight < shortestScreenLength)
        {
          // Keep the 1.5:1 ratio of the full menu view
          this.bitmapHeight = (int) newHeight;
          this.bitmapWidth = (int)(this.bitmapHeight * 1.5);
        }
      }
    }
    
    // The context must be a BuildViewActivity or this cast throws; the weak reference keeps this
    // view from holding the activity alive.
    activityRef = new WeakReference<BuildViewActivity>((BuildViewActivity)context);
  }
  
  /**
   * Adds a layer showing the given image
   * @param imageName - the assetName of the image to load
   */
  protected void addImage(String imageName)
  {
    // A placeholder entity with every image field set to imageName, so whichever image field a
    // subclass reads resolves to this asset.
    FoodItemVariantEntity variant = new FoodItemVariantEntity();
    variant.wholeImage = imageName;
    
    FoodItemEntity foodItem = new FoodItemEntity(1, 1, 1, "", "", "", "", imageName, imageName, imageName, imageName,
        imageName, imageName, imageName, imageName, 1, 1, 1, imageName, imageName, 1, null, null, true, "", "", "",
        true, 0, imageName, imageName, null, imageName, imageName, variant, 0);
    
    OrderFoodItemEntity ofie = new OrderFoodItemEntity(1, 1, 1, "", 1, "", foodItem, null, null);

    addLayer(ofie, null, true);
  }
  
  /** Reload the sorted food items of the current menu item **/
  protected final void reloadOrderItems()
  {
    // Reads the activity's static menu item, which must be set before any layer is added or
    // removed.
    OrderMenuItemEntity menuItem = BuildViewActivity.currentMenuItem2;
    int flag = OrderHelper.getPriceFlags(menuItem);

    orderItems = OrderHelper.sortFoodItems(menuItem.orderFoodItems, flag);
  }
  
  /** Remove the layer and recycle its bitmap **/
  public void removeItem(OrderFoodItemEntity orderFoodItemEntity)
  {
    CachedLayer bitmap;
    // Guarded by the same lock as addLayer; subclasses must create layerBitmaps in their
    // constructor.
    synchronized(layerBitmaps) 
    {
      bitmap = layerBitmaps.get(orderFoodItemEntity.foodItem.key);
    
      if (bitmap != null)
      {
        layerBitmaps.remove(orderFoodItemEntity.foodItem.key);
        // The bitmap is recycled only after it leaves the map; drawBitmap skips recycled bitmaps,
        // so a draw that still holds it draws nothing.
        bitmap.bitmap.recycle();
      }
    }

    reloadOrderItems();
    postInvalidate();
  }
  
  /**
   * Handle touch events to control dragging and zooming
   * 
   * <ol>
   * <li>If animation occurring, return - touching screen prevented during zoom
   * <li>If finger down, init drag
   * <li>Second finger down, init pinching
   * <li>If finger moving, drag within the view's edges or scale between min and max scale
   * <li>Look for pointerUp to finish drag or pinch
   * </ol>
   */
  public final void handleTouch(MotionEvent event)
  {
    // Touches are ignored while animateZoom runs on its thread.
    if (animating) return;
    PointerEvent pointer = PointerEvent.create(event);
    
    // ACTION_MASK strips the pointer index bits that POINTER_DOWN and POINTER_UP carry.
    switch (pointer.getAction() & MotionEvent.ACTION_MASK)
    {
      case MotionEvent.ACTION_DOWN:
        // Moves are applied to this snapshot from the gesture start, so deltas never accumulate.
        savedMatrix.set(baseMatrix);
        touchStart.set(pointer.getX(), pointer.getY());
        touchMode = 1; // drag
        break;
        
      case MotionEvent.ACTION_POINTER_DOWN:
        pinchStartDistance = pointerDistance(pointer);
        // Fingers under 10 px apart are ignored, to avoid dividing by a tiny start distance; the
        // mode stays as it was.
        if (pinchStartDistance > 10f)
        {
          savedMatrix.set(baseMatrix);
          pinchCenter.set((pointer.getXByIndex(0) + pointer.getXByIndex(1)) / 2,
                          (pointer.getYByIndex(0) + pointer.getYByIndex(1)) / 2);
          touchMode = 2; // pinch
        }
        break;
        
      // Lifting any one finger ends the drag or pinch; there is no ACTION_UP case, and the next
      // ACTION_DOWN sets the mode again.
      case MotionEvent.ACTION_POINTER_UP: // finger release
        touchMode = 0;
        break;
        
      case MotionEvent.ACTION_MOVE:
        if (touchMode == 1)
        {
          final float[] values = new float[9];
          savedMatrix.getValues(values);
          // Half the scaled bitmap size; for example, width 450 at scale 1.5 gives 337.5.
          float left = bitmapWidth * values[Matrix.MSCALE_X] / 2;
          float top = bitmapHeight * values[Matrix.MSCALE_Y] / 2;

          // Only drag when zoomed in
          if (values[Matrix.MSCALE_X] > minScale)
          {
            baseMatrix.set(savedMatrix);
            
            // Bitmap centre after the move; the drag keeps it between 0 and the view width, and
            // snaps it to the edge it would cross.
            float left_x =  (values[Matrix.MTRANS_X] + left + pointer.getX() - touchStart.x);
            
            if (left_x < 0) // Overflow off left side
            {
              left_x = -values[Matrix.MTRANS_X] - left;
            }
            else if (values[Matrix.MTRANS_X] + pointer.getX() - touchStart.x > getWidth() - left)
            {
              left_x = this.getWidth() - left - values[Matrix.MTRANS_X];
            }
            else
            {
              // continue with the default
              left_x = pointer.getX() - touchStart.x;
            }
            
            float top_y = (values[Matrix.MTRANS_Y] + top + pointer.getY() - touchStart.y);
            
            if (top_y < 0) // Overflow off top side
            {
              top_y = -values[Matrix.MTRANS_Y] - top;
            }
            else if (values[Matrix.MTRANS_Y] + pointer.getY() - touchStart.y > getHeight() - top)
            {
              top_y = this.getHeight() - top - values[Matrix.MTRANS_Y];
            }
            else
            {
              // continue with the default
              top_y = pointer.getY() - touchStart.y;
            }
            
            baseMatrix.postTranslate(left_x, top_y);
          }
        }
        else if (touchMode == 2)
        {
          final float[] values = new float[9];
          savedMatrix.getValues(values);
          float newDist = pointerDistance(pointer);
          float startDist = pinchStartDistance;
          // Same 10 px guard as at pinch start.
          if (newDist > 10f)
          {
            // Don't scale outside the min / max ranges
            if ((newDist / startDist) * values[Matrix.MSCALE_X] > maxScale)
            {
              // Setting the ratio to max / saved scale lands the result exactly on maxScale; for
              // example, saved 1.5 with max 1.98 gives 1.32.
              newDist = maxScale;
              startDist = values[Matrix.MSCALE_X];
            }
            else if ((newDist / startDist) * values[Matrix.MSCALE_X] < minScale)
            {
              newDist = minScale;
              startDist = values[Matrix.MSCALE_X];
            }
            float scale = newDist / startDist;
            
            baseMatrix.set(savedMatrix);
            // Scales about the pinch centre fixed at POINTER_DOWN, not the current finger
            // midpoint.
            baseMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
          }
        }
        break;
    }
    
    postInvalidate();
  }
  
  /**
   * Return the distance between two fingers
   */
  private static float pointerDistance(PointerEvent event)
  {
    // Uses pointers 0 and 1 only; the event must hold at least two pointers.
    float xs = event.getXByIndex(0) - event.getXByIndex(1);
    float ys = event.getYByIndex(0) - event.getYByIndex(1);
    return (float) Math.sqrt(xs * xs + ys * ys);
  }
  
  /**
   * Create a CachedLayer (an OrderFoodItemEntity and its Bitmap)
   * @return a layer 
   */
  final CachedLayer createLayer(String imageName, OrderFoodItemEntity orderFoodItemEntity, BuildViewActivity activity, boolean fromMenu)
  {
    Bitmap bitmap = null;
    int bmpW = bitmapWidth, bmpH = bitmapHeight;
    
    // Bigger size for toasted 
    if (orderFoodItemEntity.foodItem.flags.contains("$Toasted") || toasted)
    {
      bmpW = (int)(bitmapWidth * toastedScale);
      bmpH = (int)(bitmapHeight * toastedScale);
      
      // Later layers use the bigger size as well
      toasted = true;
    }
    
    // Load only the part of the name before the first comma
    String assetName = imageName;
    if (assetName.contains(",")) assetName = assetName.substring(0, assetName.indexOf(","));

    bitmap = SubwayApplication.loadFoodImage(null, assetName, true, bmpW, bmpH, activity, orderFoodItemEntity, fromMenu);

    // The layer keeps the full name, including any text after the comma, while the bitmap comes
    // from the trimmed name.
    return new CachedLayer(imageName, orderFoodItemEntity, bitmap);
  }
  
  /**
   * Zooms to maxScale if below it, otherwise back to minScale, on a background thread in animSteps
   * steps about 10 ms apart. Always returns true, even when an animation is already running.
   */
  public final boolean animateZoom()
  {
    Thread t = new Thread()
    {
      public final void run()
      {
        if (animating) return;
        animating = true;
        float[] values = new float[9];
        baseMatrix.getValues(values);
        // The direction is fixed once at the start of the animation.
        boolean zoomIn = values[Matrix.MSCALE_X] < maxScale;
        for (int i = 0; i < animSteps; i++)
        {
          baseMatrix.getValues(values);
          float zoomStep = zoomIn ? zoomInStep : zoomOutStep;
          
          // 1.035 to the 20th power is about 1.99, so the clamps below keep each step inside the
          // scale range.
          if (values[Matrix.MSCALE_X] * zoomStep > maxScale)
          {
            zoomStep = maxScale / values[Matrix.MSCALE_X];
          }
          else if (values[Matrix.MSCALE_X] * zoomStep < minScale)
          {
            zoomStep = minScale / values[Matrix.MSCALE_X];
          }
          
          if (i == animSteps - 1) // Last step lands exactly on the target scale
          {
            zoomStep = zoomIn ? (maxScale / values[Matrix.MSCALE_X]) : (minScale / values[Matrix.MSCALE_X]);
          }
          
          // postScale scales about the origin; measuring the bitmap centre before and after and
          // translating back keeps it in place.
          float zoomCenterX = values[Matrix.MTRANS_X] + bitmapWidth * values[Matrix.MSCALE_X] / 2, zoomCenterY = values[Matrix.MTRANS_Y] + bitmapHeight * values[Matrix.MSCALE_Y] / 2;
          baseMatrix.postScale(zoomStep, zoomStep);
          baseMatrix.getValues(values);
          float zoomDeltaX = values[Matrix.MTRANS_X] + bitmapWidth * values[Matrix.MSCALE_X] / 2 - zoomCenterX, zoomDeltaY = values[Matrix.MTRANS_Y] + bitmapHeight * values[Matrix.MSCALE_Y] / 2 - zoomCenterY;
          baseMatrix.postTranslate(-zoomDeltaX, -zoomDeltaY);
          
          // Additional Translation when zooming out
          if (!zoomIn)
          {
            // On zoom out, each step closes 1 / (steps left) of the gap to the fitted centre, so
            // the last step divides by 1 and lands exactly on it.
            fitMatrix.getValues(values);
            float baseCenterX = values[Matrix.MTRANS_X] + bitmapWidth * values[Matrix.MSCALE_X] / 2, baseCenterY = values[Matrix.MTRANS_Y] + bitmapHeight * values[Matrix.MSCALE_Y] / 2;
            baseMatrix.getValues(values);
            float zeroDeltaX = values[Matrix.MTRANS_X] + bitmapWidth * values[Matrix.MSCALE_X] / 2 - baseCenterX, zeroDeltaY = values[Matrix.MTRANS_Y] + bitmapHeight * values[Matrix.MSCALE_Y] / 2 - baseCenterY;
            baseMatrix.postTranslate(-zeroDeltaX / (animSteps - i), -zeroDeltaY / (animSteps - i));
          }
          
          // This runs off the UI thread, so the redraw is posted to the view.
          post(invalidateTask);
          try { Thread.sleep(10); } catch (InterruptedException e) { };
        }
        animating = false;
      }
    };
    
    t.start();
    return true;
  }
  
  /**
   * Fit the bitmap height to the view and set min/max scale
   * from the ratio of view height / bitmap height
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    int vw, vh;
    vw = this.getWidth();
    vh = this.getHeight();
    
    // Center bitmap
    float[] values = new float[9];
    baseMatrix.getValues(values);
    // The fit is redone only when not fully zoomed in; a new baseMatrix has scale 1, so the first
    // layout always fits.
    boolean zoomIn = values[Matrix.MSCALE_X] < maxScale;    
    
    if (zoomIn)
    {
      // Example: view height 600 with bitmap height 300 gives minScale 2 and maxScale 3.96.
      minScale = vh / (float)bitmapHeight;
      maxScale = 1.98f * minScale;
      
      // Fit the height and center
      baseMatrix.setScale(minScale, minScale);
      translateY = (vh - (minScale * bitmapHeight)) / 2;
      translateX = (vw - (minScale * bitmapWidth)) / 2;
      
      // Apply the default offsets
      translateY += vh * offsetY;
      // Example: an 800 px wide view moves right by 64 px.
      translateX += vw * offsetX;
      baseMatrix.postTranslate(translateX, translateY);
      savedMatrix.set(baseMatrix);
      
      fitMatrix.set(baseMatrix); // store for animation
    }
    super.onSizeChanged(w, h, oldw, oldh);
  }
  
  /**
   * Before a build animation: zoom back out if fully zoomed in
   */
  public final void prepareAnimation()
  {
    zoomIfNotMax();
  }

  /**
   * Zoom back out if fully zoomed in
   */
  public final void zoomIfNotMax()
  {
    float[] values = new float[9];
    baseMatrix.getValues(values);
    boolean zoomIn = values[Matrix.MSCALE_X] < maxScale;
    
    // Does nothing unless already at maxScale.
    if (!zoomIn) { animateZoom(); }
  }
  
  /**
   * Create and start animation on child view
   */
  final void startFrameAnimation(int frameIndex, int duration, int opacityStep, boolean fadeIn)
  {
    // A zero-distance translate used only as a timer; its listener steps the frame opacity when it
    // ends.
    Animation layerAnimation = new TranslateAnimation(0, 0, 0, 0);
    layerAnimation.setDuration(duration);  
    layerAnimation.setAnimationListener(new LayerAnimationListener(this, this, frameIndex, duration, opacityStep, fadeIn));
    startAnimation(layerAnimation);
  }

  /**
   * Draws the bitmap only if it is present, not recycled and has a matrix
   */
  static void drawBitmap(Canvas canvas, Bitmap b, Matrix matrix, Paint paint)
  {
    if (b == null || b.isRecycled() || matrix == null) return;
    canvas.drawBitmap(b, matrix, paint);    
  }
}
