package com.bridabex.subway.ordering;

/**
 * Which of a store's weekly hours an appointment window is taken from (ApptWindow.getWindow).
 * Pick-up and drop-off orders use the ordering hours; the hours-table names alias the same three.
 */
public final class ApptWindowPolicy {
    public static final int OPEN = 0;
    public static final int ORDER = 1;
    public static final int DELIVERY = 2;

    public static final int PICKUP = ORDER;
    public static final int DROP_OFF = ORDER;

    public static final int STORE_HOURS = OPEN;
    public static final int ORDERING_HOURS = ORDER;
    public static final int DELIVERY_HOURS = DELIVERY;
}
