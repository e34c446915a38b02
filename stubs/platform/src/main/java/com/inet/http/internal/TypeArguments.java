/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.internal;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the type a subclass gives to a type parameter of a generic base class, to read JSON input into.
 */
public class TypeArguments {

    /**
     * @param cls the class of the object
     * @param base a generic superclass of it
     * @param index the index of the type parameter of base
     * @return the type argument, Object if the subclass leaves it open
     */
    public static Type resolve( Class<?> cls, Class<?> base, int index ) {
        Map<TypeVariable<?>, Type> vars = new HashMap<>();
        for( Class<?> c = cls; c != base && c != null; c = c.getSuperclass() ) {
            Type sup = c.getGenericSuperclass();
            if( sup instanceof ParameterizedType ) {
                ParameterizedType pt = (ParameterizedType)sup;
                TypeVariable<?>[] params = ((Class<?>)pt.getRawType()).getTypeParameters();
                for( int i = 0; i < params.length; i++ ) {
                    Type arg = pt.getActualTypeArguments()[i];
                    vars.put( params[i], vars.getOrDefault( arg, arg ) );
                }
            }
        }
        Type type = vars.get( base.getTypeParameters()[index] );
        return type == null || type instanceof TypeVariable ? Object.class : type;
    }
}
