package ru.e2.control;

/**
 * Shows the user an exception that a background task failed with
 */
public interface IExceptionHandler {

    void handle(Exception e);
}
