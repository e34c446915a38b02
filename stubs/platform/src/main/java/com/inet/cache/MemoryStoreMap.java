/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.cache;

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

public class MemoryStoreMap<K, V> {

    public MemoryStoreMap(int timeout, boolean flag) {
    }

    public void addTimeoutListener(CacheTimeoutListener<K,V> listener) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public V get(K key) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public V put(K key, V value) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public Set<Map.Entry<K,V>> entrySet() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
