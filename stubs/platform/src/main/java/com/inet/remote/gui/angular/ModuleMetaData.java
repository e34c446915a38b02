/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui.angular;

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

public class ModuleMetaData {

    public ModuleMetaData(String path, URL template) {
    }

    public void setName(String name) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void addJsPath(String path) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setPWAEnabled(boolean enabled) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setShowPwaPrompt(boolean show) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
