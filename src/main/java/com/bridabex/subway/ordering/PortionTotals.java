/*
 * Plain counts of regular, extra and total portions, each starting at 0.
 */
package com.bridabex.subway.ordering;

public final class PortionTotals {

    public int regular;
    public int extra;
    public int total;
}
