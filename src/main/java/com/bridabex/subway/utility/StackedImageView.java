/*
 * A frame layout holding two image views, where bottomImage is added last and so is drawn above
 * topImage. topImage takes the frame's default parameters, while bottomImage wraps its content and
 * is pinned bottom-centre.
 */
package com.bridabex.subway.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class StackedImageView  extends FrameLayout {

	private Context context;

	public ImageView topImage;
	public ImageView bottomImage;

	public StackedImageView(Context context) {
		super (context);
		this.context = context;
		
		this.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.topImage = new ImageView(this.context);
		this.bottomImage = new ImageView(this.context);
		
		this.addView( topImage );
		this.addView( bottomImage );
		
		FrameLayout.LayoutParams bottomLayoutParams = (FrameLayout.LayoutParams)this.bottomImage.getLayoutParams();
		bottomLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		bottomLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		bottomLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The 20 is in pixels and lifts bottomImage above the frame's lower edge.
		bottomLayoutParams.setMargins(0, 0, 0, 20);
		this.bottomImage.setLayoutParams(bottomLayoutParams);
	}
}
