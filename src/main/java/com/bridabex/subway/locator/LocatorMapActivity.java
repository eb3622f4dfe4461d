/*
 * Base store-locator map screen: each resume builds a fresh SupportMapFragment, restoring the last
 * camera position, and waits for the GoogleMap asynchronously; each pause saves the camera and
 * removes the fragment. Helpers for subclasses add store, pushpin, address and location markers,
 * move or animate the camera, and geocode place names when the network is reachable. Store markers
 * are recorded in _markerStores by marker id, and clearMarkers empties both lookup maps together
 * with the map. Every marker-adding helper does nothing while googleMap is null, that is between
 * onPause and onMapReady.
 */
package com.bridabex.subway.locator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayMapsActivity;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.service.ReachabilityManager;
import com.bridabex.subway.settings.DropOffSearchItem;
import com.bridabex.subway.utility.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered as the map-ready callback in onResume and as the marker-click and camera-change
 * listener in onMapReady.
 */
public class LocatorMapActivity extends SubwayMapsActivity implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    public static int defaultZoom = 4;
    public static List<StoreEntity> storeList = new ArrayList<>();


    /** Map holding known markers. */
    protected Map<String, StoreEntity> _markerStores = new HashMap<>();
    /** Reference to currently selected StoreEntity object (or null). */
    protected StoreEntity selectedStore;
    /** True once map has been moved from initial location, false otherwise */
    protected boolean cameraMoved;
    /**
     * Map holding markers by their position.
     */
    protected Map<LatLng, Marker> markersByPosition = new HashMap<>();
    /**
     * Null until onMapReady runs and again after each onPause.
     */
    protected GoogleMap googleMap;
    protected SupportMapFragment mapFragment;
    /** If device is online. */
    protected boolean isOnline = true;

    /**
     * Captured in onPause and handed to the next fragment's options in onResume, so the map
     * reopens where it was left.
     */
    protected CameraPosition savedCameraPosition;
    public Location lastLocation;

    protected Button showButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Google Play availability rather than network state; updateCamera does nothing while this
        // is false.
        isOnline = Utilities.isGooglePlayAvailable(getParent());


        // Reset so the first camera change after reopening does not reveal showButton.
        cameraMoved = false;
        final GoogleMapOptions googleMapOptions = new GoogleMapOptions();

        if (savedCameraPosition != null ) {
            googleMapOptions.camera(savedCameraPosition);
            mapFragment = SupportMapFragment.newInstance(googleMapOptions);
        } else {
            mapFragment = SupportMapFragment.newInstance();
        }


        FragmentManager supportFragmentManager;
        supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager
                .beginTransaction();
        // The tag is how onPause finds this fragment again to remove it.
        fragmentTransaction.add(R.id.map, mapFragment,
                "TAG_MYMAPFRAGMENT");
        // commitAllowingStateLoss avoids an exception if state was already saved;
        // executePendingTransactions applies the add immediately instead of later.
        fragmentTransaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

        // onPause always nulls googleMap, so every resume requests a new map here.
        if (googleMap == null) {
            mapFragment.getMapAsync(this);

        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (this.googleMap != null) {
            // Hides the built-in my-location button and compass.
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setCompassEnabled(false);
            // The adapter gets this activity, so its disclose button stays visible only when the
            // runtime class is LocatorActivity.
            this.googleMap.setInfoWindowAdapter(new BalloonInfoWindowAdapter(this));

            this.googleMap.setOnMarkerClickListener(this);
            this.googleMap.setOnCameraChangeListener(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleMap != null) {
            // Saved before the fragment and map are dropped below.
            savedCameraPosition = googleMap.getCameraPosition();
        }
        FragmentManager supportFragmentManager;
        supportFragmentManager = getSupportFragmentManager();
        Fragment mapFragment = supportFragmentManager.findFragmentByTag("TAG_MYMAPFRAGMENT");
        // Removing the fragment here pairs with the add in onResume, so only one map fragment is
        // attached at a time.
        supportFragmentManager.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        // With googleMap null, the marker helpers become no-ops and the next onResume requests a
        // fresh map.
        googleMap = null;
    }

    /**
     * Check if online and show the network alert if not.
     *
     * @return True if is online, false otherwise.
     */
    protected final boolean clearCurrentActivity() {
        // Despite its name, this only checks reachability. The alert is posted to the UI thread,
        // so it can be called from a background thread, and it returns at once without waiting for
        // the alert.
        final boolean _isNetworkAvailable = ReachabilityManager.isReachable();
        if (!_isNetworkAvailable) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    Utilities.getInstance().alertIfNetworkUnavailable(getParent());
                }

            });
        }

        return _isNetworkAvailable;
    }

    /**
     * Create an Address from a String (e.g., city, state, zip code).
     *
     * @param locationName
     *          A non-null String containing a city, state, zip code, etc.
     *
     * @return The first found Address, an empty Address if none was found, or
     *         <code>null</code> if offline or the lookup failed.
     */
    protected final Address geocodeAddress(String locationName) {
        if (!clearCurrentActivity()) {
            return null;
        }

        // An empty Address is returned when nothing matches, which lets callers tell "not found"
        // apart from null, meaning offline or failed.
        final Address a = new Address(Locale.US);
        Address retLoc = null;

        final Geocoder g = new Geocoder(this, Locale.US);

        try {
            // Asks for at most one result.
            final List<Address> locs = g.getFromLocationName(locationName, 1);

            if (locs != null && locs.size() > 0) {
                retLoc = locs.get(0);
            } else {
                retLoc = a;
            }
        } catch (final IOException ioEx) {

            Logger.logError("IOException calling LocatorMapActivity.getLocationAddress Method params: "
                    + Arrays.toString(new Object[] { locationName }), ioEx);

            retLoc = null;
        } catch (final Exception ex) {
            Logger.logError("Exception calling LocatorMapActivity.getLocationAddress Method params: "
                    + Arrays.toString(new Object[] { locationName }), ex);

            retLoc = null;
        }

        return retLoc;
    }

    /**
     * Convert a Drawable to a Bitmap for use as a marker icon.
     *
     * @param drawable
     *          A non-null Drawable.
     *
     * @return A non-null Bitmap.
     */
    private static Bitmap drawableToBitmap(final Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap without copying it.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Other drawables are drawn at their intrinsic size, which must be positive because
        // createBitmap rejects zero or negative dimensions.
        final Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole canvas so the drawing fills the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Method that add a marker, at given coordinates, to the map.
     *
     * @param storeEntity store to be added
     * @param showMarkInfo whether to show the marker's info window
     */
    protected final void addStoreMarker(StoreEntity storeEntity,
                                        final Boolean showMarkInfo) {

        if (googleMap == null) {
            return;
        }

        // Matching is by key, so the store's key must be non-null.
        final boolean isSelectedBmStore = (selectedStore != null && storeEntity.key.equals(selectedStore.key));
        final boolean isFavoriteBmStore = (storeEntity.favoriteStore != null);

        PinDrawableCache mPinDrawableCache = PinDrawableCache.getInstance();
        // The pin's look depends on the store and on the selected and favourite flags.
        final Drawable d = mPinDrawableCache.getPinDrawable(storeEntity, isSelectedBmStore, isFavoriteBmStore);



        final LatLng loc = new LatLng(storeEntity.latitude, storeEntity.longitude);

        // The snippet is the street address; if it is null, BalloonInfoWindowAdapter returns null
        // and the default window shows.
        MarkerOptions marker = new MarkerOptions().position(loc).title(storeEntity.name).snippet(storeEntity.streetAddress).icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(d)));

        final Marker markerm = googleMap.addMarker(marker);

        // The Boolean is unboxed here, so a null argument throws NullPointerException.
        if (showMarkInfo) {
            // Without animation, this only opens the info window.
            selectMarker(markerm, false);
        }

        // Unlike addStoreMarkerWithInfo, this does not record the marker in markersByPosition.
        _markerStores.put(markerm.getId(), storeEntity);
    }

    /**
     * Add a location marker with the "pushpin" icon on the map at a specific
     * location.
     *
     * @param market
     *          The store describing the location.
     */
    protected final void addPushpinMarker(StoreEntity market) {
        if (googleMap == null) {
            return;
        }

        final LatLng loc = new LatLng(market.latitude, market.longitude);
        // Anchoring at the icon centre (0.5, 0.5) puts the middle of the pushpin on the
        // coordinates. The marker is not recorded in either lookup map.
        MarkerOptions markerOptions = new MarkerOptions().position(loc).anchor(0.5f, 0.5f).title(market.name).snippet(market.streetAddress)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.violet_pushpin));

        googleMap.addMarker(markerOptions);
    }

    /**
     * Add a generic location marker using the specified Address.
     *
     * @param addr
     *          A non-null Address.
     */
    protected final void addAddressMarker(final Address addr) {
        if (googleMap == null) {
            return;
        }

        final LatLng loc = new LatLng(addr.getLatitude(), addr.getLongitude());
        // The title is the locality and there is no snippet, so the balloon adapter returns null
        // and the default window is used.
        MarkerOptions markerOptions = new MarkerOptions().position(loc).title(addr.getLocality()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_headred));
        googleMap.addMarker(markerOptions);
    }

    /**
     * Method that add a marker and some additional information, at the drop-off location, to the map.
     *
     * @param storeEntity
     * @param storeLocationInfo
     */
    protected final void addStoreMarkerWithInfo(final StoreEntity storeEntity,final DropOffSearchItem storeLocationInfo) {
        if (googleMap == null) {
            return;
        }

        // Always drawn as unselected and not a favourite.
        final Drawable d = PinDrawableCache.getInstance().getPinDrawable(storeEntity, false, false);

        // Placed at the drop-off location, not at the store's own coordinates.
        final LatLng loc = new LatLng(storeLocationInfo.dropOffLocation.latitude, storeLocationInfo.dropOffLocation.longitude);
        MarkerOptions marker = new MarkerOptions().position(loc).title(storeLocationInfo.dropOffLocation.name).snippet(storeLocationInfo.dropOffLocation.desc).icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(d)));

        final Marker markerm = googleMap.addMarker(marker);



        // Indexed by both position and id, and both point to the same store.
        markersByPosition.put(markerm.getPosition(), markerm);
        _markerStores.put(markerm.getId(), storeEntity);
    }

    /**
     * Add a map marker indicating the user's current location.
     */
    protected final void addCurrentLocationMarker(final Location curLocation) {
        if (googleMap == null) {
            return;
        }

        final LatLng loc = new LatLng(curLocation.getLatitude(), curLocation.getLongitude());

        // No snippet is set, so this marker also gets the default info window.
        MarkerOptions markerOptions = new MarkerOptions().position(loc).title("Current Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_ball));
        googleMap.addMarker(markerOptions);


    }

    /**
     * Add a marker with the given title at the given location.
     */
    protected final void addLocationMarker(final Location curLocation, String title) {
        if (googleMap == null) {
            return;
        }

        final LatLng loc = new LatLng(curLocation.getLatitude(), curLocation.getLongitude());

        MarkerOptions markerOptions = new MarkerOptions().position(loc).title(title).icon(BitmapDescriptorFactory.fromResource(R.drawable.red_ball));
        googleMap.addMarker(markerOptions);

    }

    /**
     * Passing a null zoom keeps the current zoom level.
     */
    protected final void animateToLocation(LatLng loc, Float zoomLevel) {
        updateCamera(loc, zoomLevel, Mode.ANIMATE);
    }

    protected final void moveToLocation(LatLng loc, Float zoomLevel) {
        updateCamera(loc, zoomLevel, Mode.MOVE);
    }

    /**
     * The mode is compared with Mode.ANIMATE and Mode.MOVE; any other value leaves the camera
     * unchanged.
     */
    private void updateCamera(LatLng loc, Float zoomLevel, final int mode) {
        // Resetting means the camera change this update causes only arms the flag in
        // onCameraChange and does not show the button.
        cameraMoved = false;
        if (isOnline) {

            final CameraUpdate cameraUpdateZoom;

            if (zoomLevel != null) {
                cameraUpdateZoom = CameraUpdateFactory.newLatLngZoom(loc, zoomLevel);
            } else {
                cameraUpdateZoom = CameraUpdateFactory.newLatLng(loc);
            }

            if (googleMap != null) {

                if (mode == Mode.ANIMATE) {
                    googleMap.animateCamera(cameraUpdateZoom);

                } else if (mode == Mode.MOVE) {
                    googleMap.moveCamera(cameraUpdateZoom);
                }
            }
        }
    }

    /**
     * Clear markers and the marker-to-store cache.
     */
    protected final void clearMarkers() {
        // Both caches are cleared with the map so that no stale marker ids survive.
        // googleMap.clear also removes pushpin and location markers.
        _markerStores.clear();
        markersByPosition.clear();

        if (googleMap != null) {
            googleMap.clear();
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        selectMarker(marker, true);
        // Returning true consumes the click, so Maps does not center the map or open the window
        // itself; selectMarker does both.
        return true;
    }

    /**
     * Center the map at the marker (adjusting for height of balloon) and then display balloon over the marker.
     *
     * @param marker The marker to select.
     */
    protected final void selectMarker(Marker marker, boolean animate) {
        if (animate) {
            // The R.id.map view must be a LinearLayout, or this cast fails. This branch also needs
            // googleMap to be non-null.
            LinearLayout mapLayout = (LinearLayout) findViewById(R.id.map);
            int height = mapLayout.getHeight();

            Projection projection = googleMap.getProjection();
            Point markerAtScreenPoint = projection.toScreenLocation(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
            // The camera centers height/4 pixels above the marker, leaving the marker below the
            // middle with room for the balloon. For example, with a map height of 800 and the
            // marker at y=500, the new center is at y=300.
            Point finalScreenPoint = new Point(markerAtScreenPoint.x, markerAtScreenPoint.y - (height / 4));
            LatLng finalMapPoint = projection.fromScreenLocation(finalScreenPoint);

            // A null zoom keeps the current zoom; this also resets cameraMoved.
            animateToLocation(finalMapPoint, null);
        }
        marker.showInfoWindow();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // For example, after a reset the first change only sets cameraMoved, and the second change
        // (such as a user pan) shows the button. Nothing here hides it again.
        if (showButton != null) {
            if (cameraMoved) {
                showButton.setVisibility(View.VISIBLE);
            }

            cameraMoved = true;
        }
    }
}
