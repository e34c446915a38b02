/*
 * Checks that a path is non-null and absolute, throwing IllegalArgumentException otherwise.
 */
package com.inet.taskplanner.server.api.trigger.filechange;

import java.nio.file.Path;

public class PathValidator
{
    public static void requireAbsolute(Path pathAsString)
    {
        if (pathAsString == null)
        {
            throw new IllegalArgumentException("Path must not be null");
        }
        if (!pathAsString.isAbsolute())
        {
            throw new IllegalArgumentException("Path must be absolute");
        }
    }
}
