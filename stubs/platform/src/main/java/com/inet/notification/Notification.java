/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.notification;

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

public class Notification {

    public Notification(String title, String message) {
    }

    public Notification(String title, String message, String source) {
    }

    public void setTitle(String title) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setMessage(String message) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setGroupingKey(String key) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setId(GUID id) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setTargetUrl(String url) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setCritical(boolean critical) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setPermanent(boolean permanent) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
