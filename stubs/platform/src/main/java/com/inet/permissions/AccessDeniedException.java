/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.permissions;

import com.inet.error.ErrorCode;

/**
 * Thrown when the current user lacks a permission; the web API answers it with 403.
 */
public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException() {
        super("Access denied");
    }

    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(Permission permission) {
        super("Access denied: the permission \"" + permission.getDisplayName() + "\" is needed");
    }

    public AccessDeniedException(ErrorCode code, Object[] parameters) {
        super(code.getMsg(parameters));
    }
}
