/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.FileUserManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Checks the permissions of the account logged in on the current thread, or of a given account, against the user
 * store. The administrator and the system account have every permission; no account has none but what it was given.
 */
public class SystemPermissionChecker {

    public static boolean checkAccess(Permission permission) {
        return hasAnyPermission(UserManager.getInstance().getCurrentUserAccountID(), permission);
    }

    /**
     * The stand-in serves no hosting: the check is the plain one.
     */
    public static boolean checkHostingAccess(Permission permission) {
        return checkAccess(permission);
    }

    /**
     * @return true if the current account is the administrator or the system account
     */
    public static boolean isAdministrator() {
        GUID id = UserManager.getInstance().getCurrentUserAccountID();
        return UserManager.MASTER_ACCOUNT_ID.equals(id) || UserManager.PRIVILEGED_ACCOUNT_ID.equals(id);
    }

    public static boolean isSystemPermissionsEnabled() {
        return true;
    }

    public static boolean hasAnyPermission(UserAccount account, Permission... permissions) {
        return account != null && hasAnyPermission(account.getID(), permissions);
    }

    public static boolean hasAnyPermission(GUID userAccountId, Permission... permissions) {
        for (Permission permission : permissions) {
            if (userAccountId != null && FileUserManager.hasPermission(userAccountId, permission)) {
                return true;
            }
        }
        return false;
    }
}
