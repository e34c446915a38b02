package com.inet.taskplanner.webapi.handlers;

import com.inet.id.GUID;
import com.inet.taskplanner.webapi.PathSegments;
import com.inet.taskplanner.webapi.ResponseWriter;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Helper constraints for all handlers using taskId.
 *
 */
public abstract class GuidRequestHandler extends RequestHandler
{

    /**
     * Inits the handler as {@code HandlerAccess.IS_REQUIRED} and sets handler as name
     * 
     * @param name of the handler within the uri
     */
    public GuidRequestHandler(String name)
    {
        // IS_REQUIRED, so the servlet calls handle only with a task ID from the path.
        super(name, HandlerAccess.IS_REQUIRED);
    }

    /** {@inheritDoc} */
    @Override
    public final void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull GUID taskID ) throws IOException
    {
        // Query parameters are not supported; any of them gives 404.
        if( ! req.getParameterMap().isEmpty() )
        {
            // no cases with GET parameters supported
            ResponseWriter.sendNotFound(resp);
            return;
        }
        /*
         * url pattern: '/{G_UID}/{HANDLER_KEYWORD}'
         * Thus exactly the first and second element of url must be set.
         */
        List<String> pathParams = PathSegments.splitPath( req.getPathInfo() );
        // Exactly two segments, '/taskID/name'. A third segment, e.g. '/taskID/delete/x', gives
        // 404.
        if( pathParams.size() == 2)
        {
            // The segment is lower case, so this matches only if the GUID's string form is lower
            // case too.
            boolean hasGuidMatch = taskID.toString().equals(pathParams.get(0));
            boolean hasKeywordMatch = getName().equals(pathParams.get(1));
            if(hasGuidMatch && hasKeywordMatch)
            {
                // handle is final, so subclasses implement only handleTask and never see a path
                // that failed these checks.
                handleTask(resp, taskID);
                return;
            }
        }
        // for mal-formed request 404
        ResponseWriter.sendNotFound(resp);
    }

    /**
     * Performs the handler's operation on the addressed task.
     *
     * @param resp to write on
     * @param guid of the task from the request path
     * @throws IOException if writing response goes wrong
     */
    protected abstract void handleTask( HttpServletResponse resp, GUID guid ) throws IOException;

}
