/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.cache;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.logging.LogManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

/**
 * A map in memory whose entries time out: an entry not put (or, with touch on access, not read) for the timeout is
 * removed, and the timeout listeners are told. A timer looks for timed-out entries every second.
 */
public class MemoryStoreMap<K, V> {

    private final long timeoutMillis;

    private final boolean touchOnAccess;

    private final Map<K, Entry<V>> entries = new LinkedHashMap<>();

    private final List<CacheTimeoutListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param timeout the timeout in seconds
     * @param touchOnAccess true if a get starts the timeout of the entry anew
     */
    public MemoryStoreMap(int timeout, boolean touchOnAccess) {
        this.timeoutMillis = timeout * 1000L;
        this.touchOnAccess = touchOnAccess;
        DefaultTimer.getInstance().schedule(new DefaultTimerTask() {
            @Override
            public void runImpl() {
                removeTimedOut(System.currentTimeMillis());
            }
        }, 1000, 1000);
    }

    public void addTimeoutListener(CacheTimeoutListener<K,V> listener) {
        listeners.add(listener);
    }

    public synchronized V get(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (touchOnAccess) {
            entry.lastAccess = System.currentTimeMillis();
        }
        return entry.value;
    }

    public synchronized V put(K key, V value) {
        Entry<V> old = entries.put(key, new Entry<>(value, System.currentTimeMillis()));
        return old == null ? null : old.value;
    }

    /**
     * @return a copy of the entries that have not timed out
     */
    public synchronized Set<Map.Entry<K,V>> entrySet() {
        Set<Map.Entry<K, V>> set = new LinkedHashSet<>();
        entries.forEach((key, entry) -> set.add(new SimpleImmutableEntry<>(key, entry.value)));
        return set;
    }

    /**
     * Removes the entries not accessed within the timeout before now and tells the listeners.
     * @param now the current time
     */
    void removeTimedOut(long now) {
        Map<K, V> removed = new LinkedHashMap<>();
        synchronized (this) {
            for (Iterator<Map.Entry<K, Entry<V>>> it = entries.entrySet().iterator(); it.hasNext();) {
                Map.Entry<K, Entry<V>> entry = it.next();
                if (entry.getValue().lastAccess + timeoutMillis <= now) {
                    removed.put(entry.getKey(), entry.getValue().value);
                    it.remove();
                }
            }
        }
        removed.forEach((key, value) -> {
            for (CacheTimeoutListener<K, V> listener : listeners) {
                try {
                    listener.timeout(key, value);
                } catch (RuntimeException e) {
                    LogManager.getApplicationLogger().error(e);
                }
            }
        });
    }

    private static class Entry<V> {

        private final V value;

        private volatile long lastAccess;

        Entry(V value, long lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }
    }
}
