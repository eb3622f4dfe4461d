/*
 * Mutable state of one scheduled job: callback, payload, repeat interval in seconds, next run
 * time, and running and finished flags.
 */
package com.bridabex.subway.service.task;

import java.util.Date;

public final class Task {
    public boolean finished;
    public int interval;
    public String name;
    public TaskCallback callback;
    public Date runAt;
    public boolean running;
    public Object payload;
}
