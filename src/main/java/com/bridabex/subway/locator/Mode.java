package com.bridabex.subway.locator;

/**
 * Holds the integer constants 1 and 2; it has no instance state.
 */
final class Mode {
    public static final int VALUE_ONE = 1;

    public static final int VALUE_TWO = 2;

    private static final int[] VALUES;

    static {
        VALUES = new int[]{VALUE_ONE, VALUE_TWO};
    }

    protected Mode() {
    }
}
