/*
 * Reports two flags to the maintenance client: whether the caller passes the Task Planner admin
 * permission check, and whether at least one stored task is activated.
 */
package com.inet.taskplanner.maintenance.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.maintenance.data.CheckTaskPlannerPermissionsResponse;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;

/** Handler which can be called to check the TaskPlanner permissions of a logged-in user */
public class CheckPermissionsHandler extends MaintenanceHandler<Void, CheckTaskPlannerPermissionsResponse> {

    @Override
    public String getMethodName() {
        return "taskplanner_maintenance_checkpermissions";
    }


    public CheckTaskPlannerPermissionsResponse checkPermissions( Void request ) throws ClientMessageException {
        TaskPlanner planner = TaskPlanner.getInstance();
        // The request is Void, so nothing in it selects whose permission is checked here.
        boolean havePermissions = SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN );
        // anyMatch stops at the first activated task; IDs without a definition count as not
        // activated, and an empty task list yields false.
        boolean haveAnyTasks = planner.getAllTaskIDs().stream().anyMatch( taskGUID -> {
            TaskDefinition td = planner.getTaskDefinition( taskGUID );
            return td != null && td.isActivated();
        } );
        return new CheckTaskPlannerPermissionsResponse( havePermissions, haveAnyTasks );
    }


    @Override
    public CheckTaskPlannerPermissionsResponse invoke( Void request ) throws ClientMessageException {
        return checkPermissions( request );
    }

}
