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

public class ConfigurationChangeEvent {

    public int getType() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public int getChangedConfigurationScope() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public String getChangedConfigurationName() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public boolean isCurrentConfiguration() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public Configuration getChangedConfiguration() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
