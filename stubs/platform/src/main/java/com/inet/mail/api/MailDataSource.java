/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.mail.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A part of a mail: an attachment, or an inline part that the body refers to by its content id (cid:...).
 */
public interface MailDataSource {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    String getContentType();

    /**
     * @return the file name of the part
     */
    String getName();

    /**
     * @return the content id of an inline part, null if it has none
     */
    default String getCID() {
        return null;
    }

    /**
     * @return true if the body shows the part inline, by its content id
     */
    default boolean isInlined() {
        return false;
    }
}
