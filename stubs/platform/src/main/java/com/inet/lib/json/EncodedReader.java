/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the persistence format that EncodedWriter writes.
 */
public class EncodedReader extends Reader {

    private final Reader in;

    public EncodedReader(InputStream in) {
        this.in = new InputStreamReader( in, StandardCharsets.UTF_8 );
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return in.read( cbuf, off, len );
    }

    public void close() throws IOException {
        in.close();
    }
}
