/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the process bridge: the classes that an API exposes to bridged processes, listed and invoked.
 */
package com.inet.processbridge.api;

import java.util.List;

public interface ProcessBridgeApi {

    /**
     * The exposed classes.
     */
    List<Class<?>> getClasses();

    /**
     * Calls a method of an exposed class for a bridged process.
     * @param className the name of the exposed class
     * @param methodName the method; "new" calls a constructor
     * @param target the object to call, or null for a constructor or static method
     * @return the result, or a Future of it for an asynchronous API
     * @throws Exception if the class is not exposed, no method fits or the method fails
     */
    Object invoke( String className, String methodName, Object target, Object... args ) throws Exception;
}
