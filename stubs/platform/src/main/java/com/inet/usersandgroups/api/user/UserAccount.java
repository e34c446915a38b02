/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;

public interface UserAccount {

    GUID getID();

    String getDisplayName();

    boolean isActive();

    <T> T getValue(UserField<T> field);
}
