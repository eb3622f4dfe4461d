package com.bridabex.subway.locator;

/**
 * Camera update modes for LocatorMapActivity.updateCamera: ANIMATE (1) or MOVE (2). It has no
 * instance state.
 */
final class Mode {
    public static final int ANIMATE = 1;

    public static final int MOVE = 2;

    private static final int[] VALUES;

    static {
        VALUES = new int[]{ANIMATE, MOVE};
    }

    protected Mode() {
    }
}
