/*
 * Per-axis scale factors default to 1.0, and the offsets start as NaN until assigned.
 */
package com.bridabex.subway.utility;

public final class Ratios {

    public double scaleX  = 1.0;
    public double scaleY  = 1.0;
    public double scaleZ = 1.0;
    public double offsetX = Double.NaN;
    public double offsetY = Double.NaN;
    public double offsetZ = Double.NaN;

}
