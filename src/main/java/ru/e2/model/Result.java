/*
 * Four outcome values an operation can report: success, error, exception or abort.
 */
package ru.e2.model;

public enum Result {

    SUCCESS,
    ERROR,
    EXCEPTION,
    ABORT

}
