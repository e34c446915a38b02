/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.authentication.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

import com.inet.http.internal.AuthenticationStep;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.AngularModule;
import com.inet.usersandgroups.api.user.FileUserManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * HTTP Basic log-in, the host's authentication step: a request whose Authorization header names an active account of
 * the user store with its password runs as that account (UserManager's current user) until it is done. Other
 * requests go on without a user, but for the path of a module that needs authentication or a permission, which
 * answers 401 with a Basic challenge; a user without the module's permission gets 403.
 */
public class BasicAuthenticationStep implements AuthenticationStep {

    private static final String SCOPE = BasicAuthenticationStep.class.getName() + ".scope";

    private static final String USER = BasicAuthenticationStep.class.getName() + ".user";

    @Override
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response, AngularModule module) throws IOException {
        String header = request.getHeader("Authorization");
        GUID id = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                id = credentials.length == 2 ? FileUserManager.get().login(credentials[0], credentials[1]) : null;
            } catch (IllegalArgumentException ex) {
                // no Base64: no log-in
            }
        }
        if (id != null) {
            request.setAttribute(SCOPE, UserAccountScope.create(id));
            request.setAttribute(USER, id);
        }
        if (module == null || !module.authenticationRequired() && module.getRequiredPermission() == null) {
            return true;
        }
        if (!LoginManager.forceLogin(request, response)) {
            return false;
        }
        Permission permission = module.getRequiredPermission();
        if (permission != null && !SystemPermissionChecker.checkAccess(permission)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The permission \"" + permission.getDisplayName() + "\" is needed");
            return false;
        }
        return true;
    }

    /**
     * A websocket connection runs its events as the user who opened it.
     */
    @Override
    public Supplier<AutoCloseable> keep(HttpServletRequest request) {
        GUID id = (GUID)request.getAttribute(USER);
        return () -> id == null ? () -> {
        } : UserAccountScope.create(id);
    }

    @Override
    public void finished(HttpServletRequest request) {
        UserAccountScope scope = (UserAccountScope)request.getAttribute(SCOPE);
        if (scope != null) {
            scope.close();
        }
    }
}
