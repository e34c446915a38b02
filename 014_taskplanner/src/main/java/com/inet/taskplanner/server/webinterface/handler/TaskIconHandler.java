/*
 * Serves the icon image for a task element over HTTP. The request's type and id parameters select
 * a trigger, job, result action or series factory, whose information supplies an icon URL; for
 * type "icon", they select a bundled image named after the id instead. When nothing is found, a
 * default image for the type is chosen, and the resulting URL is streamed through
 * AngularContentService. Unlike the other task planner handlers, it extends ServiceMethod directly
 * and works on the raw request and response instead of a task planner instance.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

/**
 * Get the icon of a task element.
 */
public class TaskIconHandler extends ServiceMethod<Void, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "taskplanner.icon";
    }

    /**
     * Serves the icon of the requested element, or a default icon of its type.
     */
    public Void serveIcon(HttpServletRequest request, HttpServletResponse response, Void object) throws IOException {
        // The input type is Void, so both values come from request parameters rather than from a
        // JSON body.
        final String type = request.getParameter("type");
        final String id = request.getParameter("id");

        AbstractInfo info = null;

        GUID guid = null;
        URL url = null;

        try {
            // Without an id, no lookup is tried and the default icon for the type is served.
            if (id != null && !id.isEmpty()) {
                switch (type) {
                    case "trigger":
                        TriggerFactory trigger = ServerPluginManager.getInstance()
                                .getSingleInstanceByName(TriggerFactory.class, id, false);
                        // guid is still null here, so the factory information is requested without
                        // a task id.
                        info = trigger.getInformation(guid);
                        break;
                    case "job":
                        JobFactory job = ServerPluginManager.getInstance()
                                .getSingleInstanceByName(JobFactory.class, id, false);
                        info = job.getInformation(guid);
                        break;
                    case "result":
                        ResultActionFactory result = ServerPluginManager.getInstance()
                                .getSingleInstanceByName(ResultActionFactory.class, id, false);
                        info = result.getInformation(guid);
                        break;
                    case "serie":
                        SeriesFactory serie = ServerPluginManager.getInstance()
                                .getSingleInstanceByName(SeriesFactory.class, id, false);
                        info = serie.getInformation(guid);
                        break;
                    case "icon":
                        // For type "icon", the id is the base name of a PNG in the handler's
                        // images folder: id "run" resolves to images/run.png, and getResource
                        // gives null if no such file exists.
                        url = getClass().getResource("/com/inet/taskplanner/server/webinterface/handler/images/" + id
                                + ".png");
                        break;
                }
            }
        } catch (IllegalStateException ise) {
            // element not found
        }

        // This runs after the lookup, so an element's own icon URL replaces everything else
        // whenever info was found. If getIconURL gives null, the defaults below still apply.
        if (info != null) {
            url = info.getIconURL();
        }
        // Example: type "plugin" has no case in the first switch, so it always reaches this point
        // and gets taskplanner_70.png. Type "icon" with an id that matches no file gets the same
        // image.
        if (url == null) {
            switch (type) {
                case "trigger":
                    url = getClass().getResource(
                            "/com/inet/taskplanner/server/webinterface/handler/images/notriggericon.png");
                    break;
                case "job":
                    url = getClass().getResource(
                            "/com/inet/taskplanner/server/webinterface/handler/images/nojobicon.png");
                    break;
                case "result":
                    url = getClass().getResource(
                            "/com/inet/taskplanner/server/webinterface/handler/images/noresulticon.png");
                    break;
                case "serie":
                    url = getClass().getResource(
                            "/com/inet/taskplanner/server/webinterface/handler/images/noserieicon.png");
                    break;
                case "plugin":
                    url = getClass().getResource("/com/inet/taskplanner/structure/taskplanner_70.png");
                    break;
                case "icon":
                    url = getClass().getResource("/com/inet/taskplanner/structure/taskplanner_70.png");
                    break;
            }

        }
        AngularContentService.serveStaticContent(request, response, url, "", true);
        return null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke(HttpServletRequest request, HttpServletResponse response, Void object) throws IOException {
        // Every call on this method name is routed to serveIcon with the request, response and
        // unused input unchanged.
        return serveIcon(request, response, object);
    }

}
