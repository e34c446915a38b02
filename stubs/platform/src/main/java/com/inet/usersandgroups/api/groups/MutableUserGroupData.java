/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.groups;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.usersandgroups.api.UserGroupField;

/**
 * Changes to the fields of a user group, applied by UserGroupManager.updateGroupData; a null value removes the field.
 */
public class MutableUserGroupData {

    final Map<String, Object> values = new LinkedHashMap<>();

    public MutableUserGroupData() {
    }

    public <T> void put(UserGroupField<T> field, T value) {
        values.put(field.getKey(), value);
    }

    public void remove(UserGroupField<?> field) {
        values.put(field.getKey(), null);
    }
}
