package com.inet.taskplanner.server.webinterface.handler;

import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internal.TaskAccessChecker;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache for task groups to improve performance of the groups handler.
 * Uses a simple time-based eviction strategy.
 */
public class TaskGroupCache {

    /**
     * 30 seconds, that is 30000 milliseconds.
     */
    private static final long cacheTimeout = TimeUnit.SECONDS.toMillis(30);

    private static final TaskGroupCache instance = new TaskGroupCache();

    /**
     * Cached entry with timestamp.
     */
    private static class CacheEntry {
        @Nonnull
        final List<String> groups;
        final long createdAt;

        CacheEntry(@Nonnull List<String> groups) {
            this.groups = groups;
            this.createdAt = System.currentTimeMillis();
        }

        boolean isExpired() {
            // Strictly greater: an entry exactly 30000 ms old is still used.
            return System.currentTimeMillis() - this.createdAt > cacheTimeout;
        }
    }

    /**
     * Concurrent map for parallel requests; get and put are separate steps, so two simultaneous
     * misses both load and the last put wins.
     */
    private final Map<GUID, CacheEntry> cache = new ConcurrentHashMap<>();

    private TaskGroupCache() {
        // Private constructor for singleton
    }

    /**
     * Get the singleton instance.
     * @return the cache instance
     */
    @Nonnull
    public static TaskGroupCache getInstance() {
        return instance;
    }

    /**
     * Get all task groups for the given user.
     * Uses caching to avoid repeated expensive operations.
     * 
     * @param taskPlanner the task planner instance
     * @param userID the user ID
     * @return list of task group names
     */
    @Nonnull
    public List<String> getGroups(@Nonnull TaskPlannerForUsers taskPlanner, @Nonnull GUID userID) {
        CacheEntry entry = this.cache.get(userID);
        if (entry != null && !entry.isExpired()) {
            // The cached list itself is returned to every caller, so callers must not modify it.
            return entry.groups;
        }

        // Cache miss or expired - load fresh data
        List<String> groups = loadGroups(taskPlanner);
        this.cache.put(userID, new CacheEntry(groups));
        return groups;
    }

    /**
     * Invalidate cache entry for the given user.
     * Call this when tasks change (e.g., after save/delete).
     * 
     * @param userID the user ID to invalidate, or null to do nothing
     */
    public void invalidate(@Nullable GUID userID) {
        if (userID != null) {
            this.cache.remove(userID);
        }
    }

    /**
     * Load all groups from the task planner.
     * 
     * @param taskPlanner the task planner instance
     * @return list of group names
     */
    @Nonnull
    private List<String> loadGroups(@Nonnull TaskPlannerForUsers taskPlanner) {
        // Permissions come from the current thread, not from the userID used as cache key; callers
        // must pass the current user's id.
        boolean isAdmin;
        try {
            // Administration rights are detected by whether this check throws.
            TaskAccessChecker.checkAdminAccess();
            isAdmin = true;
        } catch (AccessDeniedException e) {
            isAdmin = false;
        }

        List<GUID> ids;
        if (isAdmin) {
            ids = taskPlanner.getAllTaskIDs();
        } else {
            ids = taskPlanner.getUserTaskIDs();
        }
        
        // Returns an immutable empty list; it is cached like any other result.
        if(ids.isEmpty()) {
            // If there are no tasks, return an empty list
            return Collections.emptyList();
        }
        // Missing definitions and null or empty groups are dropped, then duplicates removed and
        // sorted in case-sensitive String order, e.g. ["b", "A", "b", ""] gives ["A", "b"].
        return ids.stream()
                .map(taskPlanner::getTaskDefinition)
                .filter(Objects::nonNull)
                .map(TaskDefinition::getGroup)
                .filter(Objects::nonNull)
                .filter(group -> !group.isEmpty())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }
}
