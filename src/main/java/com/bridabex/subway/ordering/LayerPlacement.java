/*
 * One parsed layer of a CachedLayer: image key, position, rotation, scale and a LayerPlacementType
 * value, plus a reference back to the CachedLayer that built it.
 */
package com.bridabex.subway.ordering;

import android.graphics.PointF;

@SuppressWarnings("unused")
final public class LayerPlacement {

    final CachedLayer cachedLayer;
    public String key;
    public PointF position;
    public Float rotation;
    public PointF scale;
    public int placementType;

    public LayerPlacement(
            CachedLayer cachedLayer,
            String key,
            PointF position, Float rotation,
            PointF scale, int placementType) {
        this.cachedLayer = cachedLayer;
        this.key = key;
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
        this.placementType = placementType;
    }
}
