/*
 * Supplies Google Maps with a custom info window: one balloon view is inflated once from the given
 * activity and reused for every marker, refilled with that marker's title and snippet each time it
 * is shown.
 */
package com.bridabex.subway.locator;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.bridabex.subway.R;

/**
 * A Google Maps info window adapter showing a balloon view.
 */
public final class BalloonInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    View balloonView;
    Context context;

    public BalloonInfoWindowAdapter(Context context) {
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        balloonView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.locator_custom_balloon, null);
    }

    /** {@inheritDoc} */
    public final View getInfoContents(final Marker marker) {
        return null;
    }

    /** {@inheritDoc} */
    public final View getInfoWindow(final Marker marker) {

        // A null here makes Maps fall back to getInfoContents, which also returns null, so markers
        // without a snippet get the default window.
        if (marker.getSnippet() == null) { return null; }

        // Should hide disclose button unless locator
        if (!context.getClass().getSimpleName().equalsIgnoreCase("LocatorActivity")) {
            View discloseButton = balloonView.findViewById(R.id.balloon_disclose_button);
            discloseButton.setVisibility(View.GONE);
        }

        // Set up the title and snippet
        final TextView pinTitle = (TextView)balloonView.findViewById(R.id.balloon_item_title);
        final TextView pinSnippet = (TextView)balloonView.findViewById(R.id.balloon_item_snippet);
        pinTitle.setText(marker.getTitle());
        pinSnippet.setText(marker.getSnippet());

        return balloonView;
    }
}
