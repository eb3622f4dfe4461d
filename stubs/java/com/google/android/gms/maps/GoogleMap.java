// Stand-in for Google Play services maps GoogleMap: keeps markers, the camera, the shown info window and the
// listeners the app sets, and calls them back as the map would; drawn by PlaceholderMapView.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Host {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera;
    Marker infoWindowMarker;
    InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private int nextMarkerId;
    PlaceholderMapView view;

    GoogleMap(CameraPosition initialCamera) {
        camera = initialCamera != null ? initialCamera : new CameraPosition(new LatLng(0, 0), 2f);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, this);
        markers.add(marker);
        changed();
        return marker;
    }

    /**
     * The real animateCamera moves the camera over a visible animation; this stub jumps straight
     * there through moveCamera, so the camera and the change listener are updated before the call
     * returns.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        changed();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        changed();
    }

    public Projection getProjection() {
        // Before the placeholder view exists or has been laid out, this stub projects onto an
        // assumed 480 by 800 pixel view, while the real projection always follows the map view's
        // actual size.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : 800;
        return new Projection(camera, width, height);
    }

    @Override
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        changed();
    }

    /** A tap on a marker: the listener first; unless it consumes the tap, centre on the marker and show its window. */
    void markerTapped(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    void infoWindowTapped(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    boolean gesturesEnabled() {
        return uiSettings.allGesturesEnabled;
    }

    private void changed() {
        if (view != null) {
            view.refresh();
        }
    }
}
