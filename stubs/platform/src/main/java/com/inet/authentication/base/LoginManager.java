/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.authentication.base;

import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Log-in of HTTP requests: HTTP Basic against the user store, done by BasicAuthenticationStep.
 */
public class LoginManager {

    /**
     * @return true if a user is logged in for the request; else the response is set to 401 with a Basic challenge,
     *         which makes a browser ask for name and password, and false is returned
     */
    public static boolean forceLogin(HttpServletRequest request, HttpServletResponse response) {
        if (UserManager.getInstance().getCurrentUserAccountID() != null) {
            return true;
        }
        response.setHeader("WWW-Authenticate", "Basic realm=\"server\", charset=\"UTF-8\"");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return false;
    }
}
