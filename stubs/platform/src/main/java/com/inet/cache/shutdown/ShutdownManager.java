/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.cache.shutdown;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.logging.LogManager;

/**
 * Keeps the finalizers that run when the server shuts down. They stay registered for every later shutdown of the
 * server in this process, as plug-in classes register them once when they are loaded.
 */
public class ShutdownManager {

    private static final List<ShutdownFinalizer> FINALIZERS = new CopyOnWriteArrayList<>();

    public static void add(ShutdownFinalizer finalizer) {
        FINALIZERS.add(finalizer);
    }

    /**
     * Runs the finalizers in the ascending order of their order(); one that fails is logged and the next runs. Called
     * by the host when it stops, before the plug-ins are reset.
     */
    public static void shutdown() {
        List<ShutdownFinalizer> finalizers = new ArrayList<>(FINALIZERS);
        finalizers.sort(Comparator.comparingInt(ShutdownFinalizer::order));
        for (ShutdownFinalizer finalizer : finalizers) {
            try {
                finalizer.onShutdown();
            } catch (Throwable t) {
                LogManager.getApplicationLogger().error(t);
            }
        }
    }
}
