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
import com.inet.logging.Logger;

public abstract class BaseEmail {

    public static final BaseEmail.ConfigValue<jakarta.mail.internet.InternetAddress> PROPERTY_SENDER = null;

    public static String encodeMIMEText(String text) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    protected static jakarta.mail.internet.InternetAddress[] getAddresses(String addresses, Logger logger) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    protected abstract String getSubject() throws jakarta.mail.MessagingException;

    protected abstract jakarta.mail.internet.InternetAddress[] getTo() throws jakarta.mail.MessagingException;

    public jakarta.mail.internet.InternetAddress[] getCc() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public jakarta.mail.internet.InternetAddress[] getBcc() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    protected abstract String getMessage() throws jakarta.mail.MessagingException;

    protected abstract String getMessageMime() throws jakarta.mail.MessagingException;

    protected abstract Logger getLogger();

    protected abstract Properties getHeaders();

    protected abstract MailDataSource[] getFiles() throws jakarta.mail.MessagingException;

    protected Collection<jakarta.mail.internet.MimeMessage> willSend(jakarta.mail.internet.MimeMessage message) throws jakarta.mail.MessagingException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void send() throws jakarta.mail.MessagingException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void send(jakarta.mail.internet.InternetAddress sender) throws jakarta.mail.MessagingException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public interface ConfigValue<T> {

        T get();
    }
}
