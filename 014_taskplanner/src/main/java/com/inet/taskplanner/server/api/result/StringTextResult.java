/*
 * Wraps a fixed string as a text result, serving it both as the raw string and as a UTF-8 byte
 * stream, with the caller's content type passed through unchanged.
 */
package com.inet.taskplanner.server.api.result;

import com.inet.annotations.PublicApi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * A simple string result.
 */
@PublicApi
public class StringTextResult implements TextResult {

    private final String text;

    private final String contentType;

    public StringTextResult( String text, String contentType ) {
        this.text = text;
        this.contentType = contentType;
    }

    @Override
    @Nonnull
    public InputStream getTextContent() throws IOException {
        // Each call encodes the text again into a new stream, so callers can read the content more
        // than once.
        return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Only in-memory values are held, so there is nothing to release.
     */
    @Override
    public void cleanup() throws IOException {
    }

    @Override
    public String getTextContentType() throws Exception {
        return contentType;
    }

    @Override
    public String getText() throws IOException {
        return text;
    }

}
