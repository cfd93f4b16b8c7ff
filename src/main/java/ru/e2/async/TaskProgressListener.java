package ru.e2.async;

/**
 * Also told when a task starts (on the main thread, before it runs)
 */
public interface TaskProgressListener extends OnTaskCompleteListener {

    void onTaskLaunch(Task task);

    void onTaskUpdate(Task task);
}
