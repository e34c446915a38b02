/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;

/**
 * Constants of the users and groups.
 */
public class UsersAndGroups {

    public static final String GROUPTYPE_ALLUSERS = "allusers";

    public static final GUID GROUPID_ALLUSERS = GUID.valueOf("00000000000000000000000000000010");

    /**
     * Set on a locked account; the stand-in locks none.
     */
    public static final UserField<String> FIELD_USER_LOCKED = new UserField<String>("locked", null) {
    };
}
