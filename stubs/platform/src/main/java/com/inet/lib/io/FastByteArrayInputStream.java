/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

public class FastByteArrayInputStream extends ByteArrayInputStream {

    public FastByteArrayInputStream(byte[] data) {
        super( data );
    }
}
