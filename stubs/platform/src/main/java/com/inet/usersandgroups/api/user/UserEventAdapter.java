/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

public class UserEventAdapter implements UserEventListener {

    public void userAccountCreated(UserAccount account) {
    }

    public void userAccountUpdated(UserAccount before, UserAccount after) {
    }

    public void userAccountDeactivated(UserAccount account) {
    }

    public void userAccountReactivated(UserAccount account) {
    }

    public void userAccountBeforeDeleted(UserAccount account) {
    }

    public void userAccountDeleted(UserAccount account) {
    }
}
