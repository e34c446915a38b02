/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.permissions;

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
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;

public class SystemPermissionChecker {

    public static boolean checkAccess(Permission permission) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static boolean checkHostingAccess(Permission permission) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static boolean isAdministrator() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static boolean isSystemPermissionsEnabled() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static boolean hasAnyPermission(UserAccount account, Permission... permissions) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static boolean hasAnyPermission(GUID userAccountId, Permission... permissions) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
