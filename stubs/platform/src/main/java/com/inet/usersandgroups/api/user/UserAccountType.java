/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

/**
 * The kinds of user accounts; the stand-in makes standard accounts only.
 */
public enum UserAccountType {
    Standard, Temp;
}
