/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread;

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
import com.inet.id.GUID;

public class BaseRunnableSession implements RunnableSession {

    public BaseRunnableSession(GUID userAccountId) {
    }

    public <T> T getSessionValue(SessionLocal<T> key) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public <T> void setSessionValue(SessionLocal<T> key, T value) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
