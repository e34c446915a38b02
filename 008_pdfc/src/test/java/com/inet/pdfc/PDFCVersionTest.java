/*
 * Sets the technical build suffix system property and checks that getVersion appends it only when
 * passed true.
 */
package com.inet.pdfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class PDFCVersionTest {

    @Test
    public void versionWithTechnicalBuildSuffixWhenAsked() {
        // The suffix starts with a space and is expected to be appended as is to the plain
        // version.
        System.setProperty( "technical.build.suffix", " beta 3" );
        try {
            assertEquals( "25.10.217 (2025-10-20)", PDFCVersion.getVersion( false ) );
            assertEquals( "25.10.217 (2025-10-20) beta 3", PDFCVersion.getVersion( true ) );
        } finally {
            // Cleared in finally so later tests see no suffix.
            System.clearProperty( "technical.build.suffix" );
        }
    }
}
