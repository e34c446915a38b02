/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

/**
 * The key of binary data kept per user account.
 */
public class BinaryDataKey {

    final String name;

    public BinaryDataKey(String name, boolean flag) {
        this.name = name;
    }
}
