/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.lang.reflect.Type;

import com.inet.http.internal.TypeArguments;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A method the page of a module calls: POST to &lt;module path&gt;/&lt;method name&gt; with the JSON of the input;
 * the answer is the JSON of the output (method type 1) or what the method writes itself (type 2).
 */
public abstract class ServiceMethod<INPUT, OUTPUT> {

    public abstract String getMethodName();

    public short getMethodType() {
        return 1;
    }

    public abstract OUTPUT invoke(HttpServletRequest request, HttpServletResponse response, INPUT input) throws IOException;

    /**
     * @return the type of INPUT as the subclass gives it
     */
    Type getInputType() {
        return TypeArguments.resolve( getClass(), ServiceMethod.class, 0 );
    }
}
