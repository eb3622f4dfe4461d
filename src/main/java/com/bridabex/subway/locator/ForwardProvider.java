/*
 * Forward geocoding sources, tried by geocodeAddress in this declared order.
 */
package com.bridabex.subway.locator;

public enum ForwardProvider {
    SWGeocodeGoogle,

    SWGeocodeServerService,

    SWGeocodeNative;
}
