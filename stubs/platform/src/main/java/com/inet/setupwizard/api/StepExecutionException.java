/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.api;

/**
 * A setup step failed.
 */
public class StepExecutionException extends Exception {

    public StepExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
