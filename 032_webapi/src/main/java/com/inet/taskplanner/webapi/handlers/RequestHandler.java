package com.inet.taskplanner.webapi.handlers;

import com.inet.id.GUID;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Abstract superclass for implementing handlers.
 *
 */
public abstract class RequestHandler
{

    /**
     * A handler may live with or without task guid.
     *
     */
    public enum HandlerAccess
    {
        /**
         * Handler doesn't get served with guid as first element, e.g. list or export
         */
        NOT_ALLOWED,
        /**
         * Handler can process with or without guid, e.g. execute or import
         */
        IS_OPTIONAL,
        /**
         * Handler requires guid as first element, e.g. activate or delete
         */
        IS_REQUIRED;
    }

    /**
     * Stored lower case to match the lower-cased path segments.
     */
    private final String name;
    private final HandlerAccess access;

    /**
     * Initialize an immutable name for the request handler. The name must be unique, as it will be used to identify the
     * handler for the request URI. Thus, simply speaking, a generic URI looks like
     * {@code /api/taskplanner/<task-id>/<handlerkey>?<query-params>}
     *
     * @param name of the request handler used to identify the handler. Must contain only ASCII alphabet letters.
     * @param access for this handler, see {@link HandlerAccess}
     */
    public RequestHandler(String name, HandlerAccess access)
    {
        if( name == null )
        {
            throw new IllegalArgumentException("name must not be null");
        }
        if ( name.trim().isEmpty() )
        {
            throw new IllegalArgumentException("name must not be empty after trim");
        }
        // The regex also rejects digits, dashes and whitespace anywhere in the name.
        if(!name.matches("^[a-zA-Z]+$"))
        {
            throw new IllegalArgumentException("name must contain only alphabet characters (a-z and A-Z)");
        }
        // Kept below 25 because the servlet treats a first segment of 25 or more characters as a
        // task ID, so a longer name could never be reached.
        if(name.length() >= 25)
        {
            throw new IllegalArgumentException(String.format("name must not be longer than %d characters", 24));
        }
        // Lowercased after validation, so 'Activate' registers as 'activate'.
        this.name = name.toLowerCase();
        this.access = access;
    }

    /**
     * Get the handlers immutable name
     *
     * @return the lower case name of the handler
     */
    public final String getName()
    {
        return name;
    }

    /**
     * How this handler is restricted towards task-ID
     * 
     * @return access specifying if handler can work on a task or not
     */
    public final HandlerAccess getAccess()
    {
        return access;
    }

    /**
     * Handle given request according to the rules defined in the implementing handler. In case the request doesn't
     * address a task (taskId), {@code null} must be given.
     *
     * @param req to process
     * @param resp to write response
     * @param taskID from the request path, may be {@code null} if the path contains no task ID
     * @throws IOException if sending response fails
     */
    public abstract void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable GUID taskID ) throws IOException;

}
