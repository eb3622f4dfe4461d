/*
 * Mutable int holder that lets the hours getters hand back a minute value through a parameter.
 */
package com.bridabex.subway.ordering;

final public class HoursRange {
    public int value;

    public HoursRange() {
        value = 0;
    }
}
