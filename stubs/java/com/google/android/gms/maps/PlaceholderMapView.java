// Part of the Google Play services maps stand-in (no counterpart in the real library): the plain placeholder
// that SupportMapFragment shows. A light background with the camera's centre as text, each marker as a
// clickable icon at its projected point, and the shown info window above its marker (a tap on it is an
// info-window click). Dragging moves the camera when gestures are enabled.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

final class PlaceholderMapView extends FrameLayout {
    private final GoogleMap map;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    PlaceholderMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD0));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Rebuilds the marker and info-window views from the map's state. */
    void refresh() {
        removeAllViews();
        for (final Marker marker : map.markers) {
            ImageView icon = new ImageView(getContext());
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap(getResources()) : null;
            if (bitmap != null) {
                icon.setImageBitmap(bitmap);
            } else {
                ShapeDrawable pin = new ShapeDrawable(new OvalShape());
                pin.getPaint().setColor(Color.RED);
                pin.setIntrinsicWidth(24);
                pin.setIntrinsicHeight(24);
                icon.setImageDrawable(pin);
            }
            icon.setContentDescription(marker.getTitle());
            icon.setTag(marker);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.markerTapped(marker);
                }
            });
            addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        final Marker shown = map.infoWindowMarker;
        if (shown != null && map.markers.contains(shown)) {
            View window = map.infoWindowAdapter != null ? map.infoWindowAdapter.getInfoWindow(shown) : null;
            if (window == null) {
                View contents = map.infoWindowAdapter != null ? map.infoWindowAdapter.getInfoContents(shown) : null;
                if (contents == null) {
                    TextView text = new TextView(getContext());
                    text.setTextColor(Color.BLACK);
                    text.setText(shown.getSnippet() == null ? shown.getTitle() : shown.getTitle() + "\n" + shown.getSnippet());
                    contents = text;
                }
                detach(contents);
                LinearLayout box = new LinearLayout(getContext());
                box.setBackgroundColor(Color.WHITE);
                box.setPadding(12, 8, 12, 8);
                box.addView(contents);
                window = box;
            }
            detach(window);
            // Intercepting every touch makes the whole window a single click target, as on the
            // real map, which draws its info window as an image so that views inside it never
            // receive clicks.
            FrameLayout frame = new FrameLayout(getContext()) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent event) {
                    return true;
                }
            };
            frame.setTag(shown);
            frame.addView(window);
            frame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.infoWindowTapped(shown);
                }
            });
            addView(frame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
        invalidate();
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Projection projection = map.getProjection();
        int markerTop = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Marker marker = (Marker) child.getTag();
            Point point = projection.toScreenLocation(marker.getPosition());
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x;
            int y;
            if (child instanceof ImageView) {
                x = point.x - Math.round(marker.getAnchorU() * w);
                y = point.y - Math.round(marker.getAnchorV() * h);
                if (marker == map.infoWindowMarker) {
                    markerTop = y;
                }
            } else {
                x = point.x - w / 2;
                y = markerTop - h;
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        canvas.drawText(String.format(java.util.Locale.US, "Map %.4f, %.4f  zoom %.0f",
                camera.target.latitude, camera.target.longitude, camera.zoom), 8, textPaint.getTextSize() + 8, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!map.gesturesEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // A drag moves the camera once, on release, by the whole finger travel; the real map
            // pans continuously while the finger moves and also zooms on pinch, which this view
            // does not.
            if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                Point centre = new Point(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy));
                map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(centre)));
            }
        }
        return true;
    }
}
