/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.user.search;

/**
 * The search tag "active" of user accounts.
 */
public class SearchTagActive {

    /**
     * @return the tag value of an account that is active or not
     */
    public static String valueAsString(boolean active) {
        return Boolean.toString(active);
    }
}
