package com.bridabex.subway;

/**
 * States of SlideLeftToRightPanel while it is dragged.
 */
final class PanelState {
    static final int READY = 0;
    static final int PREPARING = 1;
    static final int TRACKING = 2;
    static final int FLYING = 3;

    private PanelState() {
    }
}
