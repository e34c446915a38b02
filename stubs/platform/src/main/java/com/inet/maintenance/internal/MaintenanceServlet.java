/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.maintenance.internal;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.internal.TypeArguments;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The maintenance of the server, for a logged-in administrator only:
 * <ul>
 * <li>GET /maintenance: a page with the maintenance extensions (links to their pages), the maintenance mode, the
 * backup tasks and the backup files</li>
 * <li>POST /maintenance/&lt;method name&gt;: calls the MaintenanceHandler of that name with the JSON body as its input
 * and answers its output as JSON; a ClientMessageException is answered with 400 and {"error": message}</li>
 * <li>POST /maintenance/backup: runs the backup tasks into a new backup file; answers {"file": name, "details": ...}</li>
 * <li>POST /maintenance/restore with {"file": name}: restores from that backup file; answers the outcome per task</li>
 * <li>POST /maintenance/mode/end: ends the maintenance mode</li>
 * </ul>
 */
public class MaintenanceServlet implements PluginServlet {

    private static final Json JSON = new Json();

    private static final Object NOT_FOUND = new Object();

    @Override
    public String getPathSpec() {
        return "/maintenance";
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!LoginManager.forceLogin(request, response)) {
            return;
        }
        if (!SystemPermissionChecker.isAdministrator()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String path = request.getRequestURI().substring(request.getContextPath().length());
        path = path.startsWith(getPathSpec()) ? path.substring(getPathSpec().length()) : path;
        path = path.startsWith("/") ? path.substring(1) : path;
        try {
            if (request.getMethod().equals("GET") && path.isEmpty()) {
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(page());
            } else if (!request.getMethod().equals("POST")) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            } else {
                String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                Object answer = post(path, body);
                if (answer == NOT_FOUND) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    writeJson(response, HttpServletResponse.SC_OK, answer);
                }
            }
        } catch (ClientMessageException e) {
            writeJson(response, HttpServletResponse.SC_BAD_REQUEST, Collections.singletonMap("error", e.getMessage()));
        } catch (Throwable t) {
            LogManager.getApplicationLogger().error(t);
            writeJson(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Collections.singletonMap("error", String.valueOf(t.getMessage())));
        }
    }

    /**
     * @return the answer to the POST of the path, NOT_FOUND if the path names nothing
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object post(String path, String body) throws Throwable {
        switch (path) {
            case "backup":
                Map<String, List<String>> details = new LinkedHashMap<>();
                Path file = Backups.backup(details);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("file", file.getFileName().toString());
                answer.put("details", details);
                return answer;
            case "restore":
                Map<String, String> request = JSON.fromJson(body, Map.class);
                String name = request == null ? null : request.get("file");
                Path backup = name == null ? null : Backups.getFolder().resolve(name).normalize();
                if (backup == null || !backup.getParent().equals(Backups.getFolder()) || !Files.isRegularFile(backup)) {
                    throw new ClientMessageException("No such backup file: " + name);
                }
                return Backups.restore(backup);
            case "mode/end":
                MaintenanceMode.end();
                return Collections.singletonMap("state", MaintenanceMode.getState().name());
            default:
                for (MaintenanceHandler handler : ServerPluginManager.getInstance().get(MaintenanceHandler.class)) {
                    if (handler.getMethodName().equals(path)) {
                        Type input = TypeArguments.resolve(handler.getClass(), MaintenanceHandler.class, 0);
                        return handler.invoke(body.isBlank() || input == Void.class ? null : JSON.fromJson(body, input));
                    }
                }
                return NOT_FOUND;
        }
    }

    private static void writeJson(HttpServletResponse response, int status, Object value) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(JSON.toJson(value));
    }

    private static String page() throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Maintenance</title></head><body><h1>Maintenance</h1>");
        html.append("<h2>Maintenance mode</h2><p>").append(MaintenanceMode.getState().name()).append("</p>");
        html.append("<form method=\"post\" action=\"maintenance/mode/end\"><button>End maintenance mode</button></form>");
        html.append("<h2>Extensions</h2><ul>");
        for (MaintenanceExtension extension : ServerPluginManager.getInstance().get(MaintenanceExtension.class)) {
            html.append("<li><a href=\"").append(escape(extension.getHtmlPage())).append("\">").append(escape(extension.getName())).append("</a></li>");
        }
        html.append("</ul><h2>Backup</h2><ul>");
        for (BackupTask task : ServerPluginManager.getInstance().get(BackupTask.class)) {
            html.append("<li>").append(escape(task.getTitle())).append(": ").append(escape(task.getDescription())).append("</li>");
        }
        html.append("</ul><form method=\"post\" action=\"maintenance/backup\"><button>Create a backup</button></form><h2>Backup files</h2><ul>");
        if (Files.isDirectory(Backups.getFolder())) {
            try (Stream<Path> files = Files.list(Backups.getFolder())) {
                for (Path file : (Iterable<Path>)files.sorted()::iterator) {
                    String name = escape(file.getFileName().toString());
                    html.append("<li>").append(name).append(" <button onclick=\"fetch('maintenance/restore',{method:'POST',body:JSON.stringify({file:'")
                        .append(name).append("'})}).then(r=>r.text()).then(alert)\">Restore</button></li>");
                }
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
