package com.bridabex.subway.service.task;

import com.bridabex.subway.utility.DateUtils;
import com.bridabex.subway.utility.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TaskManager {
    private TaskManager() {
    }

    private static TaskManager instance;

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public final synchronized Task schedule(TaskCallback callback, Object payload) {
        Task task = new Task();
        // The first run is about one second after scheduling, then it repeats every second.
        task.interval = 1;
        task.finished = false;
        task.callback = callback;
        task.payload = payload;
        task.runAt = DateUtils.nowPlusSeconds(task.interval);

        // Read and pruned by TaskTimerTask on the Timer thread; the list is safe to change while
        // it iterates.
        tasks.add(task);

        // start the timer if required.
        if (timer == null) {
            // Only one timer exists at a time. TaskTimerTask cancels it and sets it to null once
            // no tasks remain, holding this manager's lock as schedule does, so a later schedule
            // starts a new one.
            timer = new Timer();

            long timerInterval = 1 * 1000; // in MS so need to multiply by 1000
            timer.scheduleAtFixedRate(new TaskTimerTask(this), 0, timerInterval);
            Logger.logVerbose(String.format("TaskManager timer started. interval=%d", timerInterval));
        }

        return task;
    }

    /**
     * Marks every task finished; the timer drops them on its next tick and then stops.
     */
    public final void finishAll() {
        for (Task task : new ArrayList<Task>(tasks)) {
            task.finished = true;
        }
    }

    Timer timer;

    /*
 Support multiple tasks
  */
    List<Task> tasks = new CopyOnWriteArrayList<Task>();
}
