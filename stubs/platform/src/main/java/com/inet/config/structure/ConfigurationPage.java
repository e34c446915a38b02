/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config.structure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.inet.authentication.base.LoginManager;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The configuration page at /configuration, for users with the permission "configuration": a form with the keys that
 * the registered ConfigStructureProviders offer and their values in the current configuration; sending it stores the
 * values (which tells the configuration's listeners).
 */
public class ConfigurationPage implements PluginServlet {

    @Override
    public String getPathSpec() {
        return "/configuration";
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!LoginManager.forceLogin(request, response)) {
            return;
        }
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        if ("POST".equals(request.getMethod())) {
            Properties values = new Properties();
            for (ConfigStructureProvider provider : ServerPluginManager.getInstance().get(ConfigStructureProvider.class)) {
                for (LocalizedKey key : provider.getConfigKeys(ClientLocale.getThreadLocale())) {
                    if (request.getParameter(key.getKey()) != null) {
                        values.setProperty(key.getKey(), request.getParameter(key.getKey()));
                    }
                }
            }
            configuration.putAll(values);
            response.sendRedirect(request.getContextPath() + getPathSpec());
            return;
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n<title>Configuration</title>\n");
        page.append("</head>\n<body>\n<h1>Configuration</h1>\n<form method=\"post\">\n<table>\n");
        Properties values = configuration.getProperties();
        for (ConfigStructureProvider provider : ServerPluginManager.getInstance().get(ConfigStructureProvider.class)) {
            for (LocalizedKey key : provider.getConfigKeys(ClientLocale.getThreadLocale())) {
                String name = StringFunctions.encodeHTML(key.getKey());
                page.append("<tr><td><label for=\"").append(name).append("\">").append(StringFunctions.encodeHTML(key.getDisplayName()))
                    .append("</label></td><td><input id=\"").append(name).append("\" name=\"").append(name).append("\" value=\"")
                    .append(StringFunctions.encodeHTML(values.getProperty(key.getKey(), ""))).append("\"></td></tr>\n");
            }
        }
        page.append("</table>\n<button type=\"submit\">Save</button>\n</form>\n</body>\n</html>\n");
        byte[] data = page.toString().getBytes(StandardCharsets.UTF_8);
        response.setContentType("text/html; charset=utf-8");
        response.setContentLength(data.length);
        response.getOutputStream().write(data);
    }
}
