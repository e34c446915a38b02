/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http;

public class ClientMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientMessageException(String message) {
        super( message );
    }
}
