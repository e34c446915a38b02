/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

public interface UserEventListener {

    void userAccountCreated(UserAccount account);

    default void userAccountBeforeUpdate(UserAccount before) {
    }

    void userAccountUpdated(UserAccount before, UserAccount after);

    void userAccountDeactivated(UserAccount account);

    void userAccountReactivated(UserAccount account);

    void userAccountBeforeDeleted(UserAccount account);

    void userAccountDeleted(UserAccount account);
}
