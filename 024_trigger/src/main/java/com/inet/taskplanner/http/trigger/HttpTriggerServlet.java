/*
 * Runs registered webhook triggers when their URL is requested. Each WebhookTrigger adds itself to
 * a static GUID map on activate and removes itself on deactivate. service takes the GUID from the
 * request path and looks it up. It enforces login and task planner permission if the trigger asks
 * for it. It then runs the trigger's action and echoes the GUID. Every access to the shared map
 * goes through synchronized static methods.
 */
package com.inet.taskplanner.http.trigger;

import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.http.TaskPlannerHttpServerPlugin;
import com.inet.taskplanner.server.api.TaskPlanner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.annotation.Nonnull;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This servlet starts triggers of the task planner.
 * 
 */
public class HttpTriggerServlet implements PluginServlet
{

    /**
     * Shared by all servlet calls and all triggers. It is a plain HashMap, so it is read and
     * written only inside the synchronized static methods below.
     */
    private final static HashMap<GUID, WebhookTrigger> TRIGGERS = new HashMap<>();

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/api/taskplanner/trigger/http";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // nothing to do
    }

    @Override
    @SuppressWarnings("resource")
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        response.setContentType( "application/json" );

        String path = request.getPathInfo();
        GUID guid = null;
        if( path != null )
        {
            // Each non-blank segment overwrites guid, so only the last one counts. "/x/<guid>"
            // finds the trigger, while "/<guid>/x" ends with null and a 404.
            for( String docpath : path.split( "/" ) )
            {
                if( docpath != null && !docpath.trim().isEmpty() )
                {
                    guid = parseGuid( docpath );
                }
            }
        }
        WebhookTrigger trigger = getTrigger( guid );
        if( trigger != null )
        {
            //check authentication
            if( trigger.isAuthRequired() )
            {
                // If login is not confirmed, the method stops without running the action or
                // writing a body.
                if( !LoginManager.forceLogin( request, response ) )
                {
                    return;
                }
                //check permissions
                if( !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER ) && !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN ) )
                {
                    response.setStatus( 403 );
                    throw new ClientMessageException( TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.trigger.webhook.accessDenied", guid.toString() ) );
                }
            }

            //start action
            trigger.getAction().run();
            response.setStatus( 200 );
            response.setContentType( "text/plain; charset=utf-8" );
            response.getOutputStream().write( guid.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        else
        {
            response.setStatus( 404 );
            // String.valueOf prints "null" when no segment parsed as a GUID.
            throw new ClientMessageException( TaskPlannerHttpServerPlugin.MSG.getMsg( "taskplanner.http.trigger.webhook.taskNotFound", String.valueOf( guid ) ) );
        }
    }

    private static synchronized WebhookTrigger getTrigger( GUID guid )
    {
        return guid == null ? null : TRIGGERS.get( guid );
    }

    public static GUID parseGuid( String guidText )
    {
        try
        {
            return GUID.valueOf( guidText );
        }
        catch( IllegalArgumentException e )
        {
            // not a valid GUID
        }
        return null;
    }

    protected static synchronized void register( GUID guid, WebhookTrigger trigger )
    {
        // A trigger that needs no authentication never replaces an entry already registered under
        // its GUID. A trigger that requires authentication always overwrites it.
        if( TRIGGERS.containsKey( guid ) && !trigger.isAuthRequired() )
        {
            //ignore
            return;
        }
        TRIGGERS.put( guid, trigger );
    }

    protected static synchronized void unregister( GUID guid, WebhookTrigger trigger )
    {
        // The two-argument remove deletes the entry only if it still maps to this exact trigger. A
        // trigger that was skipped or replaced at registration therefore leaves the current one in
        // place.
        TRIGGERS.remove( guid, trigger );
    }

    protected static String buildUrl( String guid )
    {
        // The path is relative, starting one level up, and matches getPathSpec with the GUID
        // added.
        return "../api/taskplanner/trigger/http/" + guid;
    }

}
