/*
 * Draws an order as stacked food-layer bitmaps, kept in layerBitmaps by food item key, and
 * overlays two optional frame sequences: a cheese melt that replaces the cheese layer's bitmap,
 * and a rising topping drawn last. setLayerImages and setToppingImages reset their frame, alpha
 * and bitmap fields and start a zero-movement TranslateAnimation. The listener of that animation
 * steps alpha, advances frames, recycles old bitmaps and restarts itself. onDraw lazily loads the
 * current and next frames and cross-fades them. addLayer rebuilds one cached layer and clears the
 * cheese sequence when cheese changes.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.OrderFoodItemEntity;
import com.bridabex.subway.ordering.BuildCategory;
import com.bridabex.subway.ordering.CachedLayer;
import com.bridabex.subway.ordering.LayerPlacement;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws and animates multiple item layers, with separate passes for
 * animated cheese layers and animated toppings.
 */
public final class MultiItemView extends ZoomableLayerView {
	
	/**
	 * Set when either sequence starts and never cleared here; while true, addLayer swaps cheese
	 * layer names for their melted variants.
	 */
	protected boolean meltingEnabled = false;
	/**
	 * Cheese melt frames. While null, the cheese layer is drawn from its cached bitmap and the
	 * cheese listener stops stepping.
	 */
	protected String[] layerImageNames = null;
	protected String[] toppingImageNames = null;
	protected int layerFrame = 0;
	/**
	 * Counts down from 100 by the listener's step. The next frame is painted at (100 - layerAlpha)
	 * * 2, so 75 gives paint alpha 50 and 25 gives 150.
	 */
	protected int layerAlpha = 100;
	protected int toppingFrame = 0;
	protected int toppingAlpha = 100;
	/**
	 * Loaded lazily in onDraw, then recycled and nulled by a listener on each frame change, so
	 * null means load again.
	 */
	protected Bitmap toppingBitmap = null;
	protected Bitmap toppingNextBitmap = null;
	protected Bitmap layerBitmap = null;
	protected Bitmap layerNextBitmap = null;
	/**
	 * From the constructor flag; in addLayer it raises the quantity used in "$Bacon" image names.
	 */
	private boolean baconMode = false;

	public MultiItemView(Context context, boolean baconWeekFollowsMonday) {
		super(context);
		this.baconMode = baconWeekFollowsMonday;
		baseMatrix = new Matrix();
		savedMatrix = new Matrix();
		drawMatrix = new Matrix();
		tempMatrix = new Matrix();
		layerBitmaps = new HashMap<String, CachedLayer>();
		setMinimumHeight(200);
		setMinimumWidth(200);
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		// Set before the loop so the topping pass still has the base-plus-pan matrix when
		// orderItems is empty.
		drawMatrix.set(baseMatrix);
		drawMatrix.postTranslate(offsetX, offsetY);
		for (OrderFoodItemEntity oifi : orderItems) {
			CachedLayer cl = layerBitmaps.get(oifi.foodItem.key);
			drawMatrix.set(baseMatrix);
			drawMatrix.postTranslate(offsetX, offsetY);
			if (cl != null && cl.bitmap != null) {
				// While a melt sequence is active, cheese is drawn from its frames instead of its
				// cached bitmap, unless the item's category2 is Meat.
				if (isCheese(cl.orderFoodItem) && layerImageNames != null && !cl.orderFoodItem.foodItem.category2.equals("Meat")) {
					Paint paint = new Paint();
					paint.setAlpha(255);
					// The current frame is loaded once, at the view's bitmap size, and stays until
					// the listener nulls it on advance.
					if (layerBitmap == null)
						layerBitmap = SubwayApplication.loadFoodImage(null, layerImageNames[layerFrame], true, bitmapWidth, bitmapHeight, null, null, true);
					drawBitmap(canvas, layerBitmap, drawMatrix, paint);
					paint.setAlpha((100 - layerAlpha) * 2);
					if (layerNextBitmap == null) {
						if (layerFrame < layerImageNames.length - 1)
							layerNextBitmap = SubwayApplication.loadFoodImage(null, layerImageNames[layerFrame + 1], true, bitmapWidth, bitmapHeight, null, null, true);
					}
					// The last frame has no next image, so only the current frame is drawn.
					if (layerFrame < layerImageNames.length - 1)
						drawBitmap(canvas, layerNextBitmap, drawMatrix, paint);
					tempMatrix.set(drawMatrix);
					// Extra portions repeat both frames, offset by (20,6) for a second portion and
					// (13,4) for a third.
					if (cl.orderFoodItem.quantity > 1) {
						tempMatrix.postTranslate(20, 6);
						paint.setAlpha(255);
						drawBitmap(canvas, layerBitmap, tempMatrix, paint);
						paint.setAlpha((100 - layerAlpha) * 2);
						if (layerFrame < layerImageNames.length - 1)
							drawBitmap(canvas, layerNextBitmap, tempMatrix, paint);
					}
					tempMatrix.set(baseMatrix);
					if (cl.orderFoodItem.quantity > 2) {
						tempMatrix.postTranslate(13, 4);
						paint.setAlpha(255);
						drawBitmap(canvas, layerBitmap, tempMatrix, paint);
						paint.setAlpha(2 * (100 - layerAlpha));
						if (layerFrame < layerImageNames.length - 1)
							drawBitmap(canvas, layerNextBitmap, tempMatrix, paint);
					}
				}
				else {
					tempMatrix.set(drawMatrix);
					int len = cl.placements.length;
					if (len > 0) {
						// Pre-operations apply in the bitmap's own coordinates, so placements[0]
						// moves and rotates the image before the base and pan transforms.
						tempMatrix.preTranslate(cl.placements[0].position.x, cl.placements[0].position.y);
						tempMatrix.preRotate(cl.placements[0].rotation);
					}
					drawBitmap(canvas, cl.bitmap, tempMatrix, null);
					tempMatrix.set(drawMatrix);
					boolean skipExtras = false;
					// Only Meat items whose image name doesn't start with "toasted", and Cheese
					// items, get extra portions; other items draw one copy whatever their
					// quantity.
					if ((cl.orderFoodItem.foodItem.category2.equals("Meat") && !cl.orderFoodItem.foodItem.imageName.startsWith("toasted")) || cl.orderFoodItem.foodItem.category2.equals("Cheese")) {
						// In the DEFAULT build category, items named bacon, or whose image starts
						// with pepperoni, get no extra copies.
						if (activityRef.get().foodCategoryType == BuildCategory.DEFAULT) {
							if (cl.orderFoodItem.foodItem.displayName.equalsIgnoreCase("bacon") || cl.orderFoodItem.foodItem.imageName.startsWith("pepperoni")) {
								skipExtras = true;
							}
						}
						if (!skipExtras) {
							if (cl.orderFoodItem.quantity > 1) {
								// The second portion uses placements[1] when present, otherwise a
								// fixed (33,2) offset; the third works the same way with
								// placements[2] or (20,7).
								if (cl.placements.length > 1) {
									tempMatrix.set(drawMatrix);
									tempMatrix.preTranslate(cl.placements[1].position.x, cl.placements[1].position.y);
									tempMatrix.preRotate(cl.placements[1].rotation);
								}
								else tempMatrix.postTranslate(33, 2);
								drawBitmap(canvas, cl.bitmap, tempMatrix, null);
								tempMatrix.set(drawMatrix);
							}
							tempMatrix.set(baseMatrix);
							if (cl.orderFoodItem.quantity > 2) {
								if (cl.placements.length > 2) {
									tempMatrix.set(drawMatrix);
									tempMatrix.preTranslate(cl.placements[2].position.x, cl.placements[2].position.y);
									tempMatrix.preRotate(cl.placements[2].rotation);
								}
								else tempMatrix.postTranslate(20, 7);
								drawBitmap(canvas, cl.bitmap, tempMatrix, null);
								tempMatrix.set(drawMatrix);
							}
						}
					}
				}	
			}
		}
		// The topping overlay is drawn after every layer, so it sits on top of them.
		if (toppingImageNames != null) {
			tempMatrix.set(drawMatrix);
			// The offset rises as the sequence runs: frame 0 at alpha 100 gives +60 (lower), and
			// frame 6 at alpha 50 gives -5.
			tempMatrix.postTranslate(0, -((toppingFrame - 6) * 10 + (100 - toppingAlpha) / 10));
			Paint paint = new Paint();
			// Topping frames are drawn at alpha 200, and the next frame fades in at 2 * (100 -
			// toppingAlpha).
			paint.setAlpha(200);
			if (toppingBitmap == null)
				toppingBitmap = SubwayApplication.loadFoodImage(null, toppingImageNames[toppingFrame], true, bitmapWidth, bitmapHeight, null, null, true);
			drawBitmap(canvas, toppingBitmap, tempMatrix, paint);
			paint.setAlpha(2 * (100 - toppingAlpha));
			if (toppingNextBitmap == null) {
				if (toppingFrame < toppingImageNames.length - 1)
					toppingNextBitmap = SubwayApplication.loadFoodImage(null, toppingImageNames[toppingFrame + 1], true, bitmapWidth, bitmapHeight, null, null, true);
			}
			if (toppingFrame < toppingImageNames.length - 1)
				drawBitmap(canvas, toppingNextBitmap, tempMatrix, paint);
		}
	}
	
	/**
	 * Nulling the bitmaps makes onDraw load the new sequence. A 500 ms tick with step 25 gives
	 * four ticks per frame.
	 */
	public final void setLayerImages(String[] layerNames) {
		this.layerFrame = 0;
		this.layerBitmap = null;
		this.layerNextBitmap = null;
		this.meltingEnabled = true;
		this.layerImageNames = layerNames;
		animateLayers(0, 500, 25);
	}
	
	/**
	 * The duration alone times each tick. The listener keeps newFrame and calls back here to
	 * schedule the next tick, and each startAnimation replaces the running animation.
	 */
	protected final void animateLayers(int newFrame, int stepDelay, int stepAmount) {
		Animation a = new TranslateAnimation(0.0F,0.0F,0.0F,0.0F);
		a.setDuration(stepDelay);
		a.setAnimationListener(new LayerAnimationListener2(this, this, newFrame, stepDelay, stepAmount));
		startAnimation(a);
	}
	
	/**
	 * layerNames must be non-empty, because its length divides 1000. With step 50 each frame gets
	 * two ticks; for example, 5 images give 200 ms ticks.
	 */
	public final void setToppingImages(String[] layerNames) {
		toppingFrame = 0;
		toppingBitmap = null;
		toppingNextBitmap = null;
		meltingEnabled = true;
		toppingImageNames = layerNames;
		animateToppings(0, 1000 / layerNames.length, 50);
	}
	
	protected final void animateToppings(int newFrame, int delay, int amount) {
		Animation a = new TranslateAnimation(0.0F,0.0F,0.0F,0.0F);
		a.setDuration(delay);
		a.setAnimationListener(new ToppingAnimationListener(this, this, newFrame, delay, amount));
		startAnimation(a);
	}

	@Override
	public final void addLayer(OrderFoodItemEntity entity, BuildViewActivity bact, boolean refresh) {
		
		// A cheese change ends any running melt, because the cheese listener sees null names and
		// stops.
		if (isCheese(entity)) {
			if (layerImageNames != null) {
				layerImageNames = null;
			}
			
		}
		// The existing entry is only used below, to decide whether to remove it.
		CachedLayer cl = layerBitmaps.get(entity.foodItem.key);
		String layerName = activityRef.get().getLayerImageName(entity.foodItem).trim();
		if (meltingEnabled) {
			if (isCheese(entity)) {
				// Names containing "_sub_" get the melted sub layer; any other name tries the muf
				// pattern, and replace leaves it unchanged if that doesn't match.
				if (layerName.contains("_sub_")) {
					layerName = layerName.replace("_sub_layer_", "_melted_sub_layer_");
				}		
				else {
					layerName = layerName.replace("_muf_layer_", "_melted_muf_layer_");
				}
			}
		}
		// %d is filled with the quantity. In baconMode a $Bacon item shows one more: quantity 1
		// formats as 2, 2 as 3, and 3 or more stay as they are.
		if (layerName.contains("%d")) {
			int quantity = entity.quantity;
			if (baconMode) {
				if (entity.foodItem.flags.equalsIgnoreCase("$Bacon")) {
					if (quantity == 2) quantity = 3;
					else if (quantity == 1) quantity = 2;
				}
			}
			layerName = String.format(layerName.trim(), quantity);
		}
		// The layer is built outside the lock; only the map swap is synchronized on layerBitmaps.
		CachedLayer newLayer = createLayer(layerName, entity, bact, refresh); 
		synchronized (layerBitmaps) {
			if (cl != null)
				layerBitmaps.remove(entity.foodItem.key);
			layerBitmaps.put(entity.foodItem.key, newLayer);
		}
		reloadOrderItems();
		// postInvalidate can be called off the UI thread, and it redraws with the reloaded order
		// items.
		postInvalidate();
	}
	
	/**
	 * Rebuilds the first cheese layer found in map iteration order, so its name picks up the
	 * current melting state. Clearing layerImageNames first stops the melt pass.
	 */
	public final void refreshCheese() {
		this.layerImageNames = null;
		OrderFoodItemEntity entity = null;
		for (Map.Entry<String, CachedLayer> e : layerBitmaps.entrySet()) {
			if (isCheese(e.getValue().orderFoodItem)) {
				entity = e.getValue().orderFoodItem;
				break;
			}
		}
		if (entity != null) {
			addLayer(entity, null, true);
		}
	}
	
	@Override
	public final void refresh() {
		postInvalidate();
	}

	/**
	 * Tests the group field, whereas onDraw's Meat and Cheese tests read category2.
	 */
	private static boolean isCheese(OrderFoodItemEntity entity) {
		return entity.foodItem.group.equals("cheese"); 
	}

	@Override
	public final void setCallback(LayerCallback cb) {
		callback = cb;
	}

}
