package com.inet.taskplanner.webapi;

import com.inet.authentication.base.LoginManager;
import com.inet.help.api.HelpPageContentPatcher;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.taskplanner.webapi.handlers.RequestHandler;
import com.inet.taskplanner.webapi.handlers.RequestHandler.HandlerAccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet of the task planner web API. Routes the requests to the registered handlers.
 */
public class TaskPlannerServlet implements PluginServlet
{

    /**
     * Keyed by the lower case handler name, which is also what PathSegments produces, so lookups
     * match regardless of request case.
     */
    private final Map<String, RequestHandler> handlers;

    /**
     * Serves '/taskID' with no second segment.
     */
    private RequestHandler taskInfoHandler;

    /**
     * Stays null until the plugin's init sets it; handleIndexRequest then sends the fallback
     * message.
     */
    private HelpPageContentPatcher helpPatcher;

    /**
     * Creates the servlet without any registered handler.
     */
    public TaskPlannerServlet()
    {
        this.handlers = new HashMap<>();
    }

    /**
     * Injects the {@link HelpPageContentPatcher}
     * 
     * @param patcher used to patch the webapi-help-doc in {@code handleIndexRequest}
     */
    public void setHelpPatcher(HelpPageContentPatcher patcher)
    {
        if( patcher == null )
        {
            throw new IllegalArgumentException("help page content patcher must not be null");
        }
        this.helpPatcher = patcher;
    }

    /** {@inheritDoc} */
    @Override
    public String getPathSpec()
    {
        return "/api/taskplanner";
    }

    /** {@inheritDoc} */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // answer JSON requests with JSON
        if ( "application/json".equalsIgnoreCase(req.getContentType()))
        {
            // Set before the access checks, so a 403 to a JSON request on a non-root path also
            // carries the JSON type.
            resp.setContentType("application/json");
        }

        // restrict access
        if ( !LoginManager.forceLogin( req, resp ) )
        {
            // When forceLogin returns false, the request goes no further.
            return;
        }
        else if ( !SystemPermissionChecker.checkAccess( TaskPlannerWebAPIServerPlugin.PERMISSION_TASKPLANNER_WEBAPI ) )
        {
            // the root path gets a bare 403 without JSON content type
            if(isRootPath(req.getPathInfo()))
            {
                resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
            }
            else
            {
                ResponseWriter.sendForbidden(resp);
            }
            return;
        }
        dispatch(req, resp);
    }

    /**
     * Method providing routing logic.
     * <p>
     * Rough service structure:
     * <ul>
     * <li>root path: returns the help page of the service as HTML
     * <li>first path element shorter than 25 characters: the name of a handler that does not require a task ID,
     *     e.g. 'list', 'list/all', 'export', 'import' or 'execute'
     * <li>otherwise the first path element is a task ID:
     *     <ul>
     *     <li>'taskID' alone is served by the task info handler
     *     <li>'taskID/&lt;handler-name&gt;' is served by the named handler if it accepts a task ID. Others: 404
     *     </ul>
     * </ul>
     *
     */
    private void dispatch(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String pathInfo = req.getPathInfo();
        // the root path serves the help page
        if(isRootPath(pathInfo))
        {
            handleIndexRequest(req, resp);
            return;
        }
        // Inner empty segments would survive splitPath and shift the indexes, e.g. '/list//all'
        // would give ["list", "", "all"].
        if(pathInfo.contains("//"))
        {
            // empty segments are not allowed
            ResponseWriter.sendNotFound(resp);
            return;
        }
        // split in parts and navigate through
        List<String> pathParts = PathSegments.splitPath(pathInfo);
        // pathInfo is non-null and not root here, so the list has at least one element. Handler
        // names are limited to 24 characters by RequestHandler, so a first segment of 25 or more
        // characters is treated as a task ID.
        String firstElement = pathParts.get(0);

        // check if first arg is SID or rather handler key
        if ( firstElement.length() < 25 )
        {
            // Non-task requests like list/import. arg is handler
            RequestHandler handler = handlers.get(firstElement);
            // handlers that require a task ID can't be used here
            if ( handler == null || handler.getAccess() == HandlerAccess.IS_REQUIRED )
            {
                ResponseWriter.sendNotFound(resp);
                return;
            }
            // No task ID in the path, so IS_OPTIONAL handlers get null here.
            handler.handle(req, resp, null);
        }
        else
        {
            // Task-specific requests. First arg is SID
            GUID taskID = parseGuid(firstElement);
            // A segment of 25 or more characters that is not a GUID is answered as not found.
            if ( taskID == null )
            {
                // if mal-formed, SID can't be found
                ResponseWriter.sendNotFound(resp);
                return;
            }
            if(pathParts.size() == 1)
            {
                // single task-info request is string '/taskID'
                taskInfoHandler.handle(req, resp, taskID);
                return;
            }
            // 1st arg SID + handler name as second arg
            String handlerKey = pathParts.get(1);
            // Segments after the second are not checked here; each handler checks the full path
            // itself.
            RequestHandler handler = handlers.get(handlerKey);
            // handler is not within the map or handler explicitly doesn't want to work with SID is as first arg
            if ( handler == null || handler.getAccess() == HandlerAccess.NOT_ALLOWED )
            {
                ResponseWriter.sendNotFound(resp);
                return;
            }
            handler.handle(req, resp, taskID);
        }
    }

    /**
     * Sends the help page of the web API, or a message if the help is not available.
     *
     * @param req the request
     * @param resp to write the page on
     * @throws IOException if sending response fails
     */
    private void handleIndexRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // Checked on every request, since help is only an optional dependency of this plugin.
        if(!ServerPluginManager.getInstance().isPluginLoaded("help"))
        {
            ResponseWriter.sendHtml(resp, TaskPlannerWebAPIServerPlugin.MSG.getMsg("help.pluginMissing"));
            return;
        }
        // Server address plus context path, passed to the patcher as the base URL.
        String baseUrl = ProxyHttpServletRequest.getHttpServerPort(req) + req.getContextPath();
        String content = null;
        if(helpPatcher != null)
        {
            try
            {
                // Any failure while patching is swallowed; content stays null and the fallback
                // message is sent with status 200.
                content = helpPatcher.getPatchedHelpPageContent(ClientLocale.getThreadLocale(), "taskplanner-webapi", false, baseUrl);
            }
            catch( Exception e )
            {
                // fall back to the "not available" message
            }
        }
        if(content == null)
        {
            content = TaskPlannerWebAPIServerPlugin.MSG.getMsg("help.notAvailable");
        }
        ResponseWriter.sendHtml(resp, content);
    }

    /**
     * Register a new handler at this servlet. Simply put, the position of the common code for parsing each request.
     *
     * @param handler to register
     */
    public synchronized void registerHandler(RequestHandler handler)
    {
        // Names are already lower case, so 'List' and 'list' count as the same handler and the
        // second registration throws.
        if( handler == null )
        {
            throw new IllegalArgumentException("request handler must not be null");
        }
        String handlerName = handler.getName();
        if(handlers.containsKey(handlerName))
        {
            throw new IllegalArgumentException("there is already registed handler under the name: " + handlerName);
        }
        handlers.put(handlerName, handler);
    }

    /**
     * Register special handler for displaying task details. Handler must have {@link HandlerAccess#IS_REQUIRED}
     *
     * @param handler to register
     */
    public synchronized void setTaskInfoHandler(RequestHandler handler)
    {
        if( handler == null )
        {
            throw new IllegalArgumentException("request handler must not be null");
        }
        // Enforced so the handler serving '/taskID' is always one that expects a task ID.
        if(handler.getAccess() != HandlerAccess.IS_REQUIRED)
        {
            throw new IllegalArgumentException("task info request handler must require taskID");
        }
        this.taskInfoHandler = handler;
    }

    public void init(ServletConfig config) throws ServletException
    {}

    @Override
    public void destroy()
    {}

    /**
     * Load the guid String pid to an actual GUID for further processing. In case pid is not a valid GUID, null is
     * returned instead.
     *
     * @param pid of HttpServletRequest to be parsed to a guid
     * @return guid if pid is a valid guid. Null if provided sid (string) is not a valid GUID.
     */
    private GUID parseGuid( String pid )
    {
        GUID pidGuid;
        try
        {
            // Only IllegalArgumentException is mapped to null; other exceptions from valueOf
            // propagate.
            pidGuid = GUID.valueOf(pid);
        }
        catch( IllegalArgumentException e )
        {
            return null;
        }
        return pidGuid;
    }

    private boolean isRootPath(String pathInfo)
    {
        // Null, empty and '/' all count as root.
        return pathInfo == null || (pathInfo.isEmpty() || pathInfo.equals("/"));
    }
}
