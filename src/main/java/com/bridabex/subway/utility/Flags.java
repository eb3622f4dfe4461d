/*
 * Single-bit masks with values 1, 2 and 4, plus 0 for no bits.
 */
package com.bridabex.subway.utility;

public final class Flags {

    // Bit flags
    public static int flagNone = 0;

    public static int flagOne = 1 << 0;

    public static int flagTwo = 1 << 1;

    public static int flagFour = 1 << 2;
}
