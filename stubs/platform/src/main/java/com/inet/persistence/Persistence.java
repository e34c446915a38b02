/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.persistence;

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
import com.inet.thread.ServerLock;

public abstract class Persistence {

    public static Persistence getInstance() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static Persistence getRecoveryEnabledInstance() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract PersistenceEntry resolve(String path);

    public abstract void registerListener(PersistenceListener<?> listener);

    public abstract void sendEvent(Object event);

    public abstract ServerLock tryLock(GUID key);
}
