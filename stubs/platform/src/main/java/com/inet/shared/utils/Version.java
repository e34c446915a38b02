/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the platform's version numbers (dot separated numbers) and the technical build suffix of the
 * running build, which the setting (system property) technical.build.suffix gives; empty for a release build.
 */
package com.inet.shared.utils;

import java.util.Arrays;

public class Version {

    private final int[] parts;

    public Version( String version ) {
        parts = Arrays.stream( version.split( "\\." ) ).mapToInt( Integer::parseInt ).toArray();
    }

    public boolean isHigherOrEquals( Version other ) {
        return Arrays.compare( parts, other.parts ) >= 0;
    }

    /**
     * @return the version as dot separated numbers, e.g. "25.10.415"
     */
    @Override
    public String toString() {
        return Arrays.stream( parts ).mapToObj( String::valueOf ).collect( java.util.stream.Collectors.joining( "." ) );
    }

    public static String getTechnicalBuildSuffix() {
        return System.getProperty( "technical.build.suffix", "" );
    }
}
