/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.notification;

import com.inet.id.GUID;

/**
 * A notification to a user. The NotificationManager keeps a copy of it as it was when sent.
 */
public class Notification {

    String title;

    String message;

    String source;

    String groupingKey;

    GUID id;

    String targetUrl;

    boolean critical;

    boolean permanent;

    long time;

    public Notification(String title, String message) {
        this(title, message, null);
    }

    public Notification(String title, String message, String source) {
        this.title = title;
        this.message = message;
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param key the extension name of the NotificationGroup this notification belongs to
     */
    public void setGroupingKey(String key) {
        this.groupingKey = key;
    }

    /**
     * @param id a later notification with the same id in the same group replaces this one
     */
    public void setId(GUID id) {
        this.id = id;
    }

    /**
     * @param url the address, relative to the server, that the notification leads to
     */
    public void setTargetUrl(String url) {
        this.targetUrl = url;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }
}
