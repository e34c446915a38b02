/*
 * Reads a JSON array of objects from a file path or URL and hands each object on as one result row
 * whose values are text. The source is resolved once in the constructor, where local files are
 * refused without the configuration permission, and it is opened and parsed again on every
 * iterator call, so each run sees the current content.
 */
package com.inet.taskplanner.server.api.series.json;

import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.series.Series;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * A series reading a JSON array of objects from a file or URL. Each object is one result; its values are
 * mapped to {@link String} values for the results map.
 */
public class JsonSeries implements Series {

    private final URL url;

    /**
     * New instance
     *
     * @param file path to a JSON file
     */
    public JsonSeries(String file) {
        url = IOFunctions.getURLFromString(file);
        // Only the file protocol is restricted; other protocols pass without a permission check,
        // and the check is made when the series is created, not when it is read.
        if ("file".equals(url.getProtocol()) && !SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new RuntimeException(TaskPlannerServerPlugin.MSG.getMsg("taskplanner.fileAccessDenied", Permission.CONFIGURATION.getDisplayName()));
        }
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "File access is secured for admin users only. "
            + "Other URLs have to deliver in JSON format.")
    @Override
    public Iterator<Map<String, String>> iterator() {
        // Try-with-resources closes the stream even when parsing fails; the parsed list stays in
        // memory, so the returned iterator needs no open stream.
        try (FastBufferedInputStream in = new FastBufferedInputStream(url.openStream())) {
            JsonParameterizedType type = new JsonParameterizedType(List.class,
                    new Type[]{new JsonParameterizedType(Map.class, new Type[]{String.class, String.class})});
            List<Map<String, String>> list = (List<Map<String, String>>) new Json().fromJson(in, type, null, null);
            for (Map<String, String> map : list) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Object value = entry.getValue();
                    // Null stays null and any other non-String value, such as a number, is
                    // replaced by its toString text.
                    if (value != null && value.getClass() != String.class) {
                        entry.setValue(value.toString());
                    }
                }
            }
            return list.iterator();
        } catch (JsonException e) {
            // Parse errors and read errors get the same message naming the URL, with the cause
            // kept.
            throw new RuntimeException(TaskPlannerServerPlugin.MSG.getMsg("series.json.jsonerror", url), e);
        } catch (IOException e) {
            throw new RuntimeException(TaskPlannerServerPlugin.MSG.getMsg("series.json.jsonerror", url), e);
        }
    }

    @Override
    public void cleanUp(boolean previewOnly) throws Exception {
        // nothing to do here
    }
}
