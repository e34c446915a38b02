/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A generic type such as List&lt;String&gt;, to read JSON into.
 */
public class JsonParameterizedType implements ParameterizedType {

    private final Class<?> raw;

    private final Type[] arguments;

    public JsonParameterizedType(Class<?> raw, Type... arguments) {
        this.raw = raw;
        this.arguments = arguments.clone();
    }

    public Type[] getActualTypeArguments() {
        return arguments.clone();
    }

    public Type getRawType() {
        return raw;
    }

    public Type getOwnerType() {
        return null;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ParameterizedType && raw.equals( ((ParameterizedType)obj).getRawType() ) && ((ParameterizedType)obj).getOwnerType() == null
            && Arrays.equals( arguments, ((ParameterizedType)obj).getActualTypeArguments() );
    }

    @Override
    public int hashCode() {
        return raw.hashCode() ^ Arrays.hashCode( arguments );
    }
}
