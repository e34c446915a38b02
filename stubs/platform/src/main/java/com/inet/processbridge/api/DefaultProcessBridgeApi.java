/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the process bridge: an API made of the added classes.
 */
package com.inet.processbridge.api;

import java.beans.Expression;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

public class DefaultProcessBridgeApi implements ProcessBridgeApi {

    private final boolean asynchronous;

    private final List<Class<?>> classes = new ArrayList<>();

    public DefaultProcessBridgeApi() {
        this( false );
    }

    /**
     * @param asynchronous true: each call runs on another thread and gives a Future of its result
     */
    public DefaultProcessBridgeApi( boolean asynchronous ) {
        this.asynchronous = asynchronous;
    }

    public void add( Class<?> apiClass ) {
        classes.add( apiClass );
    }

    @Override
    public List<Class<?>> getClasses() {
        return classes;
    }

    @Override
    public Object invoke( String className, String methodName, Object target, Object... args ) throws Exception {
        for( Class<?> apiClass : classes ) {
            if( apiClass.getName().equals( className ) ) {
                Expression call = new Expression( target != null ? target : apiClass, methodName, args );
                return asynchronous ? ForkJoinPool.commonPool().submit( call::getValue ) : call.getValue();
            }
        }
        throw new ClassNotFoundException( className + " is not exposed by this API" );
    }
}
