/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.error;

/**
 * An exception that carries an error code.
 */
public interface HasErrorCode {

    ErrorCode getErrorCode();
}
