package com.bridabex.subway.ordering;

/** How a CachedLayer's image key string places its layers: one placement or several. */
public final class LayerPlacementType {
    public static final int SINGLE = 0;
    public static final int MULTIPLE = 1;
}
