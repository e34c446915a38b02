package com.inet.taskplanner.webapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for splitting urls into its segments
 *
 */
public class PathSegments
{
    /**
     * Take given pathInfo and split the segments.
     *
     * @param pathInfo to split
     * @return the lower case segments contained within the path. Empty list if pathInfo is null.
     */
    public static List<String> splitPath( String pathInfo )
    {
        // Null yields an empty list, never null.
        if( pathInfo == null)
        {
            return new ArrayList<>();
        }

        // strip the leading slash before splitting
        String pathLC = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
        // Lowercased so handler names and GUID strings match regardless of request case, e.g.
        // "/List/All" gives ["list", "all"]. String.split drops trailing empty segments, so
        // "list/" gives ["list"], but inner empty ones remain.
        pathLC = pathLC.toLowerCase();
        List<String> pathSegments = new ArrayList<>();
        String[] segments = pathLC.split("/");
        for( String segment : segments )
        {
            pathSegments.add(segment);
        }
        return pathSegments;
    }

}
