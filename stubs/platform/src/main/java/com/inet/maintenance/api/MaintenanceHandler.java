/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.maintenance.api;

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
import com.inet.http.ClientMessageException;

public abstract class MaintenanceHandler<INPUT, OUTPUT> {

    public abstract String getMethodName();

    public abstract OUTPUT invoke(INPUT request) throws ClientMessageException;
}
