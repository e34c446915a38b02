/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine's checked exception.
 */
package com.inet.report;

public class ReportException extends Exception {

    public ReportException( String message, Throwable cause ) {
        super( message, cause );
    }
}
