/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class FastBufferedOutputStream extends BufferedOutputStream {

    public FastBufferedOutputStream(OutputStream out) {
        super( out );
    }
}
