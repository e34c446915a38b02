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

public interface ServerPlugin {

    void registerExtension(ServerPluginManager spm);

    void init(ServerPluginManager spm);

    void reset();

    void restart();

    default void registerHelp(HelpProviderContainer container) {
    }
}
