package ru.e2.async;

/**
 * Called on the main thread when a task has finished
 */
public interface OnTaskCompleteListener {

    void onTaskComplete(Task task);
}
