/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.json;

/**
 * A JSON text that cannot be read into the asked type.
 */
public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause what went wrong
     */
    public JsonException( Throwable cause ) {
        super( cause.getMessage(), cause );
    }
}
