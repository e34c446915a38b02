package com.inet.taskplanner.server.internal;

import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * This class checks the accesses to tasks. The class loads the current user account and admin flag and caches it internally.
 */
public class TaskAccessChecker {

    private GUID    currentUserId;

    private boolean admin;

    private TaskAccessChecker()
    {
        // The admin flag is read first, but the check below still throws without the base
        // permission, so admins need it too.
        admin = SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER_ADMIN);
        if (!SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER)) {
            throw new AccessDeniedException(TaskPlanner.PERMISSION_TASKPLANNER);
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // A logged-in user account is required; otherwise every public method fails here.
        if (currentUserAccount == null) {
            throw new IllegalStateException("web user name is null");
        }
        this.currentUserId = currentUserAccount.getID();
    }

    /**
     * Throws an exception if the current user is not an admin.
     */
    private void requireAdmin()
    {
        if (!admin) {
            throw new AccessDeniedException(TaskPlanner.PERMISSION_TASKPLANNER_ADMIN);
        }
    }

    /**
     * Check if the given task is owned by the current client
     * 
     * @param task the task to check for access
     */
    private void checkOwner(@Nullable InternalTask task)
    {
        // A null task passes, and admins skip the owner test. A task with a null owner fails for
        // any user with a non-null ID.
        if (task != null && !admin && !Objects.equals(task.getOwnerId(), currentUserId)) {
            throw new AccessDeniedException(TaskPlannerCodes.NotTaskOwner, new Object[] { task.getModel().getName() });
        }
    }

    /**
     * Each public call builds a fresh checker, so permissions and the user are looked up again and
     * the results live only for that call.
     */
    private static TaskAccessChecker create()
    {
        return new TaskAccessChecker();
    }

    /**
     * Checks if the current user can access the task.
     * 
     * @param task the task that should be accessible by the current client
     */
    public static void checkTaskAccess(@Nullable InternalTask task)
    {
        create().checkOwner(task);
    }

    /**
     * Return the current userID
     * 
     * @return the userID
     */
    public static GUID currentUserId()
    {
        // Reading the user ID also requires the task planner permission.
        return create().currentUserId;
    }

    /**
     * Checks if the current user is admin. Access is granted if the current user is an admin.
     */
    public static void checkAdminAccess()
    {
        create().requireAdmin();
    }
}
