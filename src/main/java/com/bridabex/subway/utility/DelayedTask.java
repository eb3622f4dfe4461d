package com.bridabex.subway.utility;

import org.json.JSONObject;

import java.util.Date;

/**
 * A local reminder: SubwayApplication.scheduleTask fires it at fireTime. It is then opened as a
 * notification dialog (title from extras) or shown as a system notification with message.
 */
public final class DelayedTask {
    public Date fireTime;
    public String message;
    public JSONObject extras;
}
