/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Keeps the notifications sent in this process, in memory, per recipient, the newest last and at most 100 per recipient. A
 * notification with an id replaces the one of the same id and group the recipient has.
 */
final class StoredNotifications extends NotificationManager {

    static final int MAX_PER_USER = 100;

    private final Map<GUID, List<Notification>> byUser = new ConcurrentHashMap<>();

    @Override
    public void sendNotification(GUID userAccountId, Notification notification) {
        Notification copy = new Notification(notification.title, notification.message, notification.source);
        copy.groupingKey = notification.groupingKey;
        copy.id = notification.id;
        copy.targetUrl = notification.targetUrl;
        copy.critical = notification.critical;
        copy.permanent = notification.permanent;
        copy.time = System.currentTimeMillis();
        List<Notification> list = byUser.computeIfAbsent(userAccountId, id -> new ArrayList<>());
        synchronized (list) {
            if (copy.id != null) {
                list.removeIf(old -> copy.id.equals(old.id) && Objects.equals(copy.groupingKey, old.groupingKey));
            }
            list.add(copy);
            if (list.size() > MAX_PER_USER) {
                list.remove(0);
            }
        }
    }

    /**
     * Sends to every account that has administrator rights, the system account aside.
     */
    @Override
    public void sendNotificationToAllAdministrators(Notification notification) {
        for (SearchResultEntry<GUID> entry : UserManager.getInstance().search("", Collections.emptyList(), Collections.emptyList(), Integer.MAX_VALUE, null).getEntries()) {
            GUID id = entry.getId();
            if (UserManager.PRIVILEGED_ACCOUNT_ID.equals(id)) {
                continue;
            }
            boolean admin;
            try (UserAccountScope scope = UserAccountScope.create(id)) {
                admin = SystemPermissionChecker.isAdministrator();
            }
            if (admin) {
                sendNotification(id, notification);
            }
        }
    }

    /**
     * @param userAccountId the recipient
     * @return the recipient's notifications, the oldest first
     */
    List<Notification> read(GUID userAccountId) {
        List<Notification> list = byUser.getOrDefault(userAccountId, Collections.emptyList());
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
