/*
 * Latitude and longitude limits, each starting as NaN until assigned.
 */
package com.bridabex.subway.utility;

public final class Bounds {

    public Double minLatitude  = Double.NaN;
    public Double maxLatitude  = Double.NaN;
    public Double minLongitude = Double.NaN;
    public Double maxLongitude = Double.NaN;

}
