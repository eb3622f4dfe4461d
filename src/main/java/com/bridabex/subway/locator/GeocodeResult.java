/*
 * Holds one forward geocoding outcome: the placemark found, which may be null, and a store
 * reference that starts null.
 */
package com.bridabex.subway.locator;

import com.bridabex.subway.ApiResult;

public final class GeocodeResult {
    public LocationInfo placemark;

    public ApiResult store;

    public GeocodeResult(LocationInfo placemark) {
        this.placemark = placemark;
        this.store = null;
    }
}
