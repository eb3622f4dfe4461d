// Stand-in for Google Play services maps SupportMapFragment: a support Fragment showing a placeholder map whose
// GoogleMap is handed to getMapAsync callbacks on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;

public class SupportMapFragment extends Fragment {
    private CameraPosition initialCamera;
    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.initialCamera = options.camera;
        return fragment;
    }

    private GoogleMap map() {
        if (map == null) {
            map = new GoogleMap(initialCamera);
        }
        return map;
    }

    /**
     * The real fragment calls back only once its map view is ready; here map() creates the map on
     * first use, so the callback can run before onCreateView has built any view.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlaceholderMapView view = new PlaceholderMapView(inflater.getContext(), map());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map().view = view;
        view.refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map().view = null;
    }
}
