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

public abstract class NotificationManager {

    public static NotificationManager getInstance() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract void sendNotification(GUID userAccountId, Notification notification);

    public abstract void sendNotificationToAllAdministrators(Notification notification);
}
