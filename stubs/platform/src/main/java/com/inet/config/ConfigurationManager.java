/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config;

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

public abstract class ConfigurationManager {

    public static ConfigurationManager getInstance() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static String getRecoveryConfiguration() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static boolean isRecoveryMode() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static boolean isHelpCenterMode() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static String getScopeName(int scope) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract Configuration get(String name);

    public abstract Configuration getCurrent();

    public abstract void addConfigurationChangeListener(ConfigurationChangeListener listener);
}
