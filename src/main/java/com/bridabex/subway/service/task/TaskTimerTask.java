package com.bridabex.subway.service.task;

import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

/**
 * Runs once per second on the Timer thread and drives every task in the manager's list.
 */
public final class TaskTimerTask extends TimerTask {
    final TaskManager manager;

    public TaskTimerTask(TaskManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // timer tick
        Logger.logVerbose(String.format("timerTickAction: tasks=%d", this.manager.tasks.size()));
        // process all queued tasks
        if (this.manager.tasks.size() > 0) {
            // loop through remaining tasks,
            List<Task> removeList = new ArrayList<Task>();

            //update for all tasks
            for (Task task : this.manager.tasks) {
                // A task marked finished is dropped even if it never ran.
                if (task.finished) {
                    removeList.add(task);
                } else {
                    // if runAt<now, then run it now
                    if (task.runAt.before(new Date())) {

                        // runAt must be strictly before now, so with one-second ticks a task can
                        // skip a tick.
                        task.running = true;
                        // The callback may set task.finished, which is checked below. An exception
                        // thrown here leaves run(), which ends the Timer's thread.
                        task.callback.run(task, task.payload);
                        task.running = false;

                        // The next due time is counted from when the callback returns, not from
                        // the previous runAt.
                        task.runAt = DateUtils.nowPlusSeconds(task.interval);
                        if (task.finished) {
                            removeList.add(task);
                        }
                    }
                }
            }

            if (removeList.size() > 0) {
                // Removal waits until after the loop, so all finished tasks go in one step.
                this.manager.tasks.removeAll(removeList);
            }
        }

        // if no tasks, stop the timer. The lock keeps a task that schedule adds meanwhile from
        // landing on a cancelled timer.
        synchronized (this.manager) {
            if (this.manager.tasks.size() == 0) {
                if (this.manager.timer != null) {
                    Logger.logVerbose("TaskManager timer stopped.");
                    this.manager.timer.cancel();
                    // Set to null so that the next schedule call creates and starts a new Timer.
                    this.manager.timer = null;
                }
            }
        }
    }
}
