/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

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

public interface Logger {

    void debug(String msg);

    void debug(Throwable t);

    void info(String msg);

    void info(Throwable t);

    void warn(String msg);

    void warn(Throwable t);

    void error(String msg);

    void error(Throwable t);

    void fatal(String msg);

    void status(String msg);

    boolean isDebug();
}
