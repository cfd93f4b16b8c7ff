package ru.e2.async;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ru.e2.control.IExceptionHandler;
import ru.e2.model.Result;
import ru.e2.view.activities.CoreActivity;

/**
 * Runs the tasks of the application and calls their listeners back on the main thread
 */
public class AsyncTaskManager {

    /**
     * Holds at most one task per key; launching a second task under the same key replaces the
     * entry, and the first task is no longer tracked.
     */
    private final Map<String, Task> running = new HashMap<>();

    /**
     * Runs the task; a registration shows progress dialog 1 while it runs
     */
    public void launchTask(Task task) {
        // The manager is set before the task starts, so the task can report back to it through
        // complete.
        task.manager = this;
        running.put(task.getKey(), task);
        if (task instanceof RegisterTask && task.context instanceof CoreActivity) {
            ((CoreActivity) task.context).showDialogFragment(1, null);
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels a running task with the same key, then runs this one
     */
    public void interruptLaunchTask(Task task) {
        Task old = running.get(task.getKey());
        if (old != null) {
            // Passing true lets an old task that is already running be interrupted, not just
            // skipped if it hasn't started.
            old.cancel(true);
        }
        launchTask(task);
    }

    void complete(Task task) {
        // A task launched later under the same key may have replaced this one; only the entry that
        // is still this task is removed.
        if (running.get(task.getKey()) == task) {
            running.remove(task.getKey());
        }
        Result result = task.result.getResult();
        // After a successful registration the dialog stays up; it is removed only for other
        // results.
        if (task instanceof RegisterTask && result != Result.SUCCESS && task.context instanceof CoreActivity) {
            ((CoreActivity) task.context).removeDialogFragment(1);
        }
        Bundle payload = task.result.getPayload();
        // An ERROR result takes its message from the payload's "b.error" string. Any other result
        // uses the exception the task kept, which may be null.
        Exception e = result == Result.ERROR ? new Exception(payload.getString("b.error")) : task.exception;
        if (e != null && task.context instanceof IExceptionHandler) {
            ((IExceptionHandler) task.context).handle(e);
        }
        if (task.listener != null) {
            task.listener.onTaskComplete(task);
        }
    }
}
