/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.io;

import java.io.InputStream;

/**
 * An input stream fed chunk by chunk from nextChunk() until it returns null; empty chunks are skipped.
 */
public abstract class ChunkedInputStream extends InputStream {

    private byte[] chunk = new byte[0];

    private int pos;

    protected abstract byte[] nextChunk();

    /**
     * @return false at the end of the stream
     */
    private boolean fill() {
        while( chunk != null && pos >= chunk.length ) {
            chunk = nextChunk();
            pos = 0;
        }
        return chunk != null;
    }

    public int read() {
        return fill() ? chunk[pos++] & 0xFF : -1;
    }

    @Override
    public int read( byte[] b, int off, int len ) {
        if( len == 0 ) {
            return 0;
        }
        if( !fill() ) {
            return -1;
        }
        int n = Math.min( len, chunk.length - pos );
        System.arraycopy( chunk, pos, b, off, n );
        pos += n;
        return n;
    }
}
