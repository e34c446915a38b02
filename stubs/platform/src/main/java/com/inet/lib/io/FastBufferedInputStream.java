/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class FastBufferedInputStream extends BufferedInputStream {

    public FastBufferedInputStream(InputStream in) {
        super( in );
    }
}
