/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.cache;

import com.inet.cache.internal.MemoryObserver;

/**
 * Global cache and memory management.
 */
public class CacheManager {

    /**
     * @param listener told by the memory observer when the used heap reaches or leaves the low-memory threshold
     */
    public static void addMemoryListener(MemoryListener listener) {
        MemoryObserver.addListener(listener);
    }
}
