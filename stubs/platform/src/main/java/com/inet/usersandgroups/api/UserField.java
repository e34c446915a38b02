/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api;

import com.inet.field.fieldtypes.FieldTypeFactory;

/**
 * A value kept per user account under a key. The stand-in keeps every value as text; the field type only matters to
 * a user page it does not have.
 */
public abstract class UserField<T> {

    private final String key;

    public UserField(String key, FieldTypeFactory.FieldType<?> type) {
        this.key = key;
    }

    /**
     * @return the key the user store keeps the value under
     */
    public String getKey() {
        return key;
    }
}
