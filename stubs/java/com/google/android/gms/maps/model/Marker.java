// Stand-in for Google Play services maps Marker: a marker placed on the map by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Told when showInfoWindow is called; set by the map that owns the marker. */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final String id;
    private final MarkerOptions options;
    private final Host host;

    public Marker(String id, MarkerOptions options, Host host) {
        this.id = id;
        this.options = options;
        this.host = host;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    /** The icon, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    /** Anchor as fractions of the icon's width and height. */
    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }
}
