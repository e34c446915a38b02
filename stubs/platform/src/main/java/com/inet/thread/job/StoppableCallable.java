/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread.job;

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
import com.inet.maintenance.api.backup.ProgressUpdater;

public abstract class StoppableCallable<V> implements Callable<V> {

    public abstract Object call0() throws Exception;

    protected abstract void sendStopSignal();

    protected boolean stopRequested() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    protected StoppableCallable.ProgressUpdater getProgressUpdater() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void stop() throws InterruptedException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public V call() throws Exception {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public interface ProgressUpdater {

        void updateProgress(int percent);
    }
}
