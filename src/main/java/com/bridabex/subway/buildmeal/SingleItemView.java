/*
 * Draws one food layer, or a frame sequence in which the current frame fades out over the next,
 * using the matrix, bitmap and animation state inherited from ZoomableLayerView. addLayer resolves
 * an image name from the activity, with toasted-bread and chopped overrides, recycles the old
 * bitmap and caches a new layer. setImages and setLayerNames start frame animations. copyStateFrom
 * copies zoom and touch state from another view.
 */
package com.bridabex.subway.buildmeal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.OrderFoodItemEntity;

/**
 * Draws a single item layer, or a cross-faded sequence of layer images.
 */
public class SingleItemView extends ZoomableLayerView {
	
	private String imageName;
	protected boolean toastBread;
	protected boolean pendingRedraw;
	
	public SingleItemView(Context context) {
		super(context);
		toastBread = false;
		pendingRedraw = false;
		baseMatrix = new Matrix();
		savedMatrix = new Matrix();
		// drawMatrix and tempMatrix are one shared instance, so a change to either shows in both.
		drawMatrix = tempMatrix = new Matrix();
		paint = new Paint();
		setMinimumHeight(200);
		setMinimumWidth(200);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = (int)bitmapWidth;
		int h = (int)bitmapHeight;
		// When toasted is set, frame images load at the bitmap size times toastedScale.
		if (toasted) {
			w = (int)(bitmapWidth * toastedScale);
			h = (int)(bitmapHeight * toastedScale);
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postTranslate(offsetX, offsetY);
		
		// The static layer is drawn only while no frame sequence is set.
		if (layer != null && layerNames == null) {
			drawBitmap(canvas, layer.bitmap, drawMatrix, null);
		}
		
		if (layerNames != null) {
			paint.setAlpha(255);
			// The next frame is drawn first, at full opacity, beneath the current one; none is
			// loaded on the last frame.
			if (nextBitmap == null) {
				if (frameIndex < layerNames.length - 1)
					nextBitmap = SubwayApplication.loadFoodImage(null, layerNames[frameIndex + 1], true, w, h, null, null, true);
			}
			if (frameIndex < layerNames.length - 1)
				drawBitmap(canvas, nextBitmap, drawMatrix, paint);
			if (currentBitmap == null)
				currentBitmap = SubwayApplication.loadFoodImage(null, layerNames[frameIndex], true, w, h, null, null, true);
			// alpha is a percentage scaled to 0–255, so 98 gives 249 and the current frame fades
			// to reveal the next.
			paint.setAlpha((int)(alpha * 2.55));
			drawBitmap(canvas, currentBitmap, drawMatrix, paint);
		}
	}
	
	/**
	 * layerNames must be non-empty. Each frame gets 1000/length ms, so 4 images give 250.
	 */
	public final void setImages(String[] layerNames, boolean toastBread) {
		this.frameIndex = 0;
		this.nextBitmap = null;
		this.currentBitmap = null;
		this.toastBread = toastBread;
		this.layerNames = layerNames;
		startFrameAnimation(0, 1000 / layerNames.length, 10, false);
	}

	/**
	 * Works like setImages, but divides the frame time again by defaultSteps and leaves toastBread
	 * unchanged.
	 */
	public final void setImagesScaled(String[] layerNames) {
		this.frameIndex = 0;
		this.nextBitmap = null;
		this.currentBitmap = null;
		this.layerNames = layerNames;
		startFrameAnimation(0, 1000 / layerNames.length / defaultSteps, 10, false);
	}
	
	@Override
	public final void addLayer(OrderFoodItemEntity entity, BuildViewActivity bact, boolean refresh) {
		// Clearing layerNames returns onDraw to drawing the static layer.
		layerNames = null;
		if (layer != null && layer.bitmap != null) {
			layer.bitmap.recycle();
			layer = null;
		}
		
		String imageName = "";
		if (activityRef.get() != null) {
			imageName = activityRef.get().getLayerImageName(entity.foodItem).trim();
			// Only the name before the first comma is used.
			if (imageName.contains(",")) {
				imageName = imageName.substring(0, imageName.indexOf(","));
			}
			// Toasted bread swaps "_open" for its toasted name and returns before the chopped
			// override and %d formatting.
			if (toastBread && entity.foodItem.group.equals("bread")) {
				imageName = imageName.replace("_open", "_toasted_layer_3");
				layer = createLayer(imageName, entity, bact, refresh);
				postInvalidate();
				return;
			}
			if (entity.foodItem.flags != null && entity.foodItem.flags.contains("$Chopped")) {
				imageName = "chopped_salad_v2.png";
			}
		}
		// For example, quantity 2 turns %d into 2.
		if (imageName.contains("%d")) {
			imageName = String.format(imageName, entity.quantity);
		}
		layer = createLayer(imageName, entity, bact, refresh);
		postInvalidate();
		
	}
	@Override
	public final void setLayerNames(String[] names, int timePerFrame) {
		layerNames = names;
		if (names == null) {
			this.clearAnimation();
			return;
		}
		int stepDelay = 50;
		int steps = timePerFrame / stepDelay;
		alpha = 98;
		int stepAmount = alpha / steps + 10;
		// Recycles the current static layer before the sequence starts.
		removeItem((OrderFoodItemEntity)null);
		frameIndex = 0;
		Animation a = new TranslateAnimation(0.0F,0.0F,0.0F,0.0F);
		a.setDuration(50);
		a.setAnimationListener(new LayerAnimationListener(this, this, 0, stepDelay, stepAmount, false));
		startAnimation(a);
		if (callback != null) {
			callback.onStart();
		}
	}
	
	public final void refreshImage() {
		// Rebuilds the bitmap for the current item. The item is read before addLayer recycles and
		// clears layer.
		if (layer != null)
			addLayer(layer.orderFoodItem, null, true);
	}
	
	@Override
	public final void removeItem(OrderFoodItemEntity oifi) {
		if (layer != null && layer.bitmap != null) {
			layer.bitmap.recycle();
		}
		layer = null;
		postInvalidate();
	}
	
	@Override
	public final void refresh() {
		postInvalidate();
	}

	@Override
	public final void setCallback(LayerCallback cb) {
		callback = cb;
	}

	@Override
	public void addImage(String imageName) {
		super.addImage(imageName);
		this.imageName = imageName;
	}
	
	public final String getImageName() {
		return this.imageName;
	}
	
	/**
	 * baseMatrix is copied at call time and applied 70 ms later on the UI thread, so changes to
	 * the other view in between are not picked up.
	 */
	public final void copyStateFrom(ZoomableLayerView otherView) {
		this.animSteps = otherView.animSteps;
		this.touchMode = otherView.touchMode;
		this.zoomInStep = otherView.zoomInStep;
		this.pinchStartDistance = otherView.pinchStartDistance;
		this.zoomOutStep = otherView.zoomOutStep;
		
		final Matrix bm = new Matrix(otherView.baseMatrix);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				baseMatrix.set(bm);
				invalidate();
			}
		}, 70);
	}
	
}
