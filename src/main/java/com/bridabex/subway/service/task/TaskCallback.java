/*
 * Work done when a task comes due; setting task.finished stops further runs.
 */
package com.bridabex.subway.service.task;

public interface TaskCallback {
    public void run(Task task, Object payload);
}
