/*
 * Deletes each requested task from the task planner; ModifyTasksHandler first checks the source
 * user and calls processTask only for tasks that user owns.
 */
package com.inet.taskplanner.maintenance.handler;

import com.inet.id.GUID;
import com.inet.taskplanner.maintenance.data.ModifyTasksRequest;
import com.inet.taskplanner.server.api.TaskPlanner;

/**
 * The maintenance handler for requests that delete tasks.
 *
 */
public class DeleteTasksHandler extends ModifyTasksHandler<ModifyTasksRequest, Void> {


    @Override
    public String getMethodName() {
        return "taskplanner_maintenance_deletetasks";
    }


    @Override
    protected void processTask( GUID taskId ) {
        TaskPlanner.getInstance().removeTask( taskId );
    }

}
