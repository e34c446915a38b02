/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin;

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

public abstract class ServerPluginManager {

    public static boolean IS_SERVLET_API;

    public static boolean DEBUG;

    public static ServerPluginManager getInstance() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract <T> void register(Class<T> type, T extension);

    public abstract <T> List<T> get(Class<T> type);

    public abstract <T> T getSingleInstance(Class<T> type);

    public abstract <T> T getSingleInstanceByName(Class<T> type, String name, boolean flag);

    public abstract <T> T getOptionalInstance(Class<T> type);

    public abstract boolean isPluginLoaded(String pluginId);

    public abstract void runIfPluginLoaded(String pluginId, Executable executable);

    public abstract ServerPluginManager.ServerPluginManagerState getState();

    public abstract Properties getStartProperties();

    public abstract String getCorePluginId();

    public abstract PluginDescription getPluginDescription(String pluginId);

    public enum ServerPluginManagerState {
        INIT, RESET;
    }
}
