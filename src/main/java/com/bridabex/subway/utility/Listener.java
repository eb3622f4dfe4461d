package com.bridabex.subway.utility;

/**
 * Receives the events posted through ListenerRegistry.
 */
public interface Listener {

    /**
     * Receives the event name it was registered under, on the thread that called notifyListeners.
     */
    public abstract void onEvent(String string);

}
