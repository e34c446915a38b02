package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

/**
 * Holds the version of this build.
 */
@InternalApi
public class PDFCVersion {

    /**
     * Taken once at class initialization, so every read gives the same load time, not the current
     * time.
     */
    static final Date CURRENT_DATE = new Date();

    public static final int YEAR = 2025;

    /**
     * Version number without the build date.
     */
    public static final String VERSION_BASE = "25.10.217";

    /**
     * Version number with the build date.
     */
    public static final String VERSION = VERSION_BASE + " (2025-10-20)";

    /**
     * Without appendBeta the result is exactly VERSION.
     */
    static String getVersion( boolean appendBeta )
    {
        String version = VERSION;
        if (appendBeta) {
            // append the technical build suffix
            version += Version.getTechnicalBuildSuffix();
        }
        return version;
    }
}
