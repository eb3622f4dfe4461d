/*
 * Reverse geocoding sources, tried by reverseGeocode in this declared order.
 */
package com.bridabex.subway.locator;

public enum ReverseProvider
{
    SWReverseGeocodeGoogle,

    SWReverseGeocodeServerService,

    SWReverseGeocodeNative;
}
