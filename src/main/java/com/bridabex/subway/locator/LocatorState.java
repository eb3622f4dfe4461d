package com.bridabex.subway.locator;

/**
 * LocatorActivity's map state, read in onMapReady. RESET re-centres on the selection and reloads,
 * REFRESH redraws the markers. RETURNING (set by StoreDetailActivity) is handled as IDLE: the map
 * reloads only if it never drew stores or the store data changed since the last draw.
 */
public final class LocatorState {
    public static final int RESET = 0;

    public static final int IDLE = 1;

    public static final int REFRESH = 2;

    public static final int RETURNING = IDLE;

    private LocatorState() {
    }
}
