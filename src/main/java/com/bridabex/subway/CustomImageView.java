package com.bridabex.subway;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can carry a marker object (see MarkerInterface) set by the adapter that fills it.
 */
public class CustomImageView extends ImageView {
    private MarkerInterface marker;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMarker(MarkerInterface marker) {
        this.marker = marker;
    }
}
