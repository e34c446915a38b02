/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.notification;

import com.inet.id.GUID;

/**
 * Delivers notifications to user accounts; the recipients read theirs at /notifications.
 */
public abstract class NotificationManager {

    private static final NotificationManager INSTANCE = new StoredNotifications();

    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    public abstract void sendNotification(GUID userAccountId, Notification notification);

    public abstract void sendNotificationToAllAdministrators(Notification notification);
}
