/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api.annotation;

import io.swagger.v3.oas.annotations.Parameter;

@java.lang.annotation.Retention( java.lang.annotation.RetentionPolicy.RUNTIME )
public @interface AlternativePathInfo {

    PathInfo pathInfo();

    Parameter parameter();
}
