/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.usersandgroups.api.UserField;

/**
 * Changes to the fields of a user account, applied by UserManager.updateUserData; a null value removes the field.
 */
public class MutableUserData {

    final Map<String, Object> values = new LinkedHashMap<>();

    public MutableUserData() {
    }

    public <T> void put(UserField<T> field, T value) {
        values.put(field.getKey(), value);
    }
}
