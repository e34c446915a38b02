/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.notification;

import java.io.IOException;

import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * GET /notifications answers the logged-in user's notifications as a JSON array, the oldest first.
 */
public class NotificationServlet implements PluginServlet {

    @Override
    public String getPathSpec() {
        return "/notifications";
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!LoginManager.forceLogin(request, response)) {
            return;
        }
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(new Json().toJson(((StoredNotifications)NotificationManager.getInstance()).read(user)));
    }
}
