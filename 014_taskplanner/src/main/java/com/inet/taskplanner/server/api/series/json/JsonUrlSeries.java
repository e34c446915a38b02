/*
 * Reads a JSON array of objects from a URL and serves it as rows of string maps. The constructor
 * resolves the URL once and refuses file URLs unless the caller holds the configuration
 * permission. Each iterator call opens the URL again, parses the whole content, turns non-string
 * values into strings, and returns an iterator over the resulting list.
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
 * {@link Series}-implementation for JSON resources, read via {@link URL#openStream()}.
 */
public class JsonUrlSeries implements Series {

  private final URL url;

  /**
   * @param url the source URL string
   */
  public JsonUrlSeries(String url) {
    this.url = IOFunctions.getURLFromString(url);

    // Only file URLs are checked here, and against the permission of the caller who builds the
    // series.
    if ("file".equals(this.url.getProtocol())
        && !SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
      throw new RuntimeException(
          TaskPlannerServerPlugin.MSG.getMsg("taskplanner.fileAccessDenied", Permission.CONFIGURATION.getDisplayName()));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "File access is secured for admin users only. "
      + "Other URLs have to deliver in JSON format.")
  public Iterator<Map<String, String>> iterator() {
    // The stream closes before the iterator is returned, which works because the whole list is
    // already parsed into memory.
    try (FastBufferedInputStream in = new FastBufferedInputStream(url.openStream()))
    {
      Json json = new Json();
      // The target type expects a top-level array whose elements are objects.
      Type type =
          new JsonParameterizedType(List.class, new Type[]{ new JsonParameterizedType(Map.class, String.class, String.class) });
      List<Map<String, String>> content = (List<Map<String, String>>)json.fromJson(in, type, null, null);
      // convert non-string values to strings
      for (Map<String, String> row : content) {
        //use entrySet() to modify value on a row
        for (Iterator<Map.Entry<String, String>> iterator = row.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry<String, String> entry = iterator.next();
          Object value = entry.getValue();
          // The parser may still put other objects here, so a number such as 42 becomes "42"; null
          // values stay null.
          if (value != null && value.getClass() != String.class) {
            entry.setValue(value.toString());
          }
        }
      }
      return content.iterator();
    } catch (JsonException e) {
      // Parse errors and read errors get the same message naming the URL.
      throw new RuntimeException(TaskPlannerServerPlugin.MSG.getMsg("series.json.jsonerror", url), e);
    } catch (IOException e) {
      throw new RuntimeException(TaskPlannerServerPlugin.MSG.getMsg("series.json.jsonerror", url), e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cleanUp(boolean previewOnly) throws Exception {
  }

}
