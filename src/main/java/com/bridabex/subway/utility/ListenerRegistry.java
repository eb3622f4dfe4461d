/*
 * Keeps a static map from event name to listeners and, when an event is posted, calls each
 * listener registered for it. Adding, removing and notifying are all static, so every caller
 * shares the same map, including any holder of the getInstance object. Listeners run in the order
 * they were added, on the thread that calls notifyListeners.
 */
package com.bridabex.subway.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to send and receive notifications to Listener instances.
 */
public final class ListenerRegistry {

    private static ListenerRegistry instance;
    private static Map<String, List<Listener>> listeners;

    public static ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    static {
        listeners = new HashMap<String, List<Listener>>();
    }

    public static void addListener(final Listener listener, final String event) {
        List<Listener> eventListeners = listeners.get(event);

        if (eventListeners == null) {
            eventListeners = new ArrayList<Listener>();
            listeners.put(event, eventListeners);
        }
        // Adding the same listener twice stores it twice, so it is notified twice per event.
        eventListeners.add(listener);
    }

    public static void removeListener(final Listener listener, final String event) {
        List<Listener> eventListeners = listeners.get(event);
        if (eventListeners != null) {
            eventListeners.remove(listener);
        }
    }


    public static void notifyListeners(final String event) {
        List<Listener> eventListeners;
        eventListeners = listeners.get(event);
        if(eventListeners!=null){
            for(Listener listener : eventListeners){
                listener.onEvent(event);
            }
        }
    }

}
