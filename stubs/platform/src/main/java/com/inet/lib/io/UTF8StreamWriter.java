/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class UTF8StreamWriter extends OutputStreamWriter {

    public UTF8StreamWriter(OutputStream out) {
        super( out, StandardCharsets.UTF_8 );
    }
}
