/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.JsonException;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The web API (platform part "webapi.core"): /api/&lt;extension name&gt;/... goes to the registered WebAPIExtension of
 * that name, as the user the host's authentication step logged in. Unless the handler reached allows it without
 * authentication, the request needs a logged-in user (else 401 with a Basic challenge) who has the permission the
 * extension asks for (else 403). A body that is no JSON of the handler's type, or a ClientMessageException, is
 * answered 400 (or the error status the handler set) with the JSON object {"error": message}; any other failure 500.
 */
public class WebAPIServlet implements PluginServlet {

    @Override
    public String getPathSpec() {
        return "/api/*";
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<String> path = new ArrayList<>();
        for (String token : request.getRequestURI().substring(request.getContextPath().length()).split("/")) {
            if (!token.isEmpty()) {
                path.add(token);
            }
        }
        WebAPIExtension extension = null;
        for (WebAPIExtension candidate : ServerPluginManager.getInstance().get(WebAPIExtension.class)) {
            if (path.size() > 1 && candidate.getExtensionName().equals(path.get(1))) {
                extension = candidate;
            }
        }
        if (extension == null) {
            ResponseWriter.notFound(response, "No web API at " + request.getRequestURI());
            return;
        }
        WebAPIExtension target = extension;
        List<String> subPath = path.subList(2, path.size());
        try {
            extension.root.serve(request, response, subPath, handler -> {
                if (handler.isAllowedWithoutAuthentication()) {
                    return true;
                }
                if (!LoginManager.forceLogin(request, response)) {
                    return false;
                }
                Permission permission = target.getRequiredPermission(request, subPath);
                if (permission != null && !SystemPermissionChecker.checkAccess(permission)) {
                    throw new AccessDeniedException(permission);
                }
                return true;
            });
        } catch (ClientMessageException ex) {
            ResponseWriter.error(response, response.getStatus() >= 400 ? response.getStatus() : HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        } catch (JsonException ex) {
            ResponseWriter.error(response, HttpServletResponse.SC_BAD_REQUEST, "The body is no JSON of the expected form: " + ex.getMessage());
        } catch (AccessDeniedException ex) {
            ResponseWriter.error(response, HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
        } catch (RuntimeException ex) {
            LogManager.getLogger("webapi").error(ex);
            ResponseWriter.error(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
        }
    }
}
