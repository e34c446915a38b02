/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.groups;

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
import com.inet.usersandgroups.api.UserGroupField;

public abstract class UserGroupManager {

    public static UserGroupManager getInstance() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract UserGroupManager.UserGroup getGroup(GUID groupId);

    public abstract void updateGroupData(GUID groupId, MutableUserGroupData data);

    public interface UserGroup {

        <T> T getValue(UserGroupField<T> field);
    }
}
