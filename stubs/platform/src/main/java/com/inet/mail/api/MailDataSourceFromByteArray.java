/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.mail.api;

import java.util.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.charset.*;
import java.util.function.*;
import java.util.concurrent.*;
import java.lang.reflect.Type;
import java.lang.reflect.ParameterizedType;
import javax.net.ssl.*;
import java.security.cert.*;

public class MailDataSourceFromByteArray implements MailDataSource {

    public MailDataSourceFromByteArray(InputStream in, String contentType, String cid) throws IOException {
    }

    public InputStream getInputStream() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public String getContentType() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public String getName() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
