/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroupsmanager.api;

import com.inet.usersandgroups.api.user.UserAccount;

public interface UserDeletionMessageProvider {

    String getUserDeletionMessage(UserAccount user);
}
