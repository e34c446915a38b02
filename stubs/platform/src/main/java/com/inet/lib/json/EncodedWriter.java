/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the persistence format: the text as UTF-8 (EncodedReader reads it back).
 */
public class EncodedWriter extends Writer {

    private final Writer out;

    public EncodedWriter(OutputStream out) {
        this.out = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write( cbuf, off, len );
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
