/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.mail.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A part of a mail whose data is read from a stream at once and kept in memory; with a content id it is an inline
 * part of that id.
 */
public class MailDataSourceFromByteArray implements MailDataSource {

    private final byte[] data;

    private final String contentType;

    private final String cid;

    /**
     * @param in the data, read to the end (and not closed)
     * @param contentType the MIME type
     * @param cid the content id, null for an attachment
     * @throws IOException if reading fails
     */
    public MailDataSourceFromByteArray(InputStream in, String contentType, String cid) throws IOException {
        this.data = in.readAllBytes();
        this.contentType = contentType;
        this.cid = cid;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    /**
     * @throws IOException always: the data cannot be written
     */
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("The mail part " + getName() + " cannot be written");
    }

    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return cid;
    }

    @Override
    public String getCID() {
        return cid;
    }

    @Override
    public boolean isInlined() {
        return cid != null;
    }
}
