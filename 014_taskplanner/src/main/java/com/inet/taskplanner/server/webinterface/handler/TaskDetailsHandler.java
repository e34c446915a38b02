/*
 * Returns the details of one task as a client TaskDescription, built from the task's execution
 * state and its stored definition. If either lookup finds nothing, the client receives the
 * localized "task does not exist" message. The conversion runs under a user account scope opened
 * for the task's owner.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.TaskDescriptions;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.data.TaskDetailsRequest;
import com.inet.taskplanner.server.webinterface.data.TaskDetailsResponse;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Gets the details of a given task
 */
public class TaskDetailsHandler extends TaskPlannerServiceMethod<TaskDetailsRequest, TaskDetailsResponse>{

    @Override
    public String getMethodName() {
        return "taskplanner.taskdetails";
    }

    @Override
    public TaskDetailsResponse handle( TaskPlannerForUsers taskPlannerForUser, TaskDetailsRequest request )
            throws ClientMessageException{
        // The request carries the id as a string, and it is parsed into a GUID for both lookups.
        GUID id = GUID.valueOf( request.getId() );
        TaskExecution taskExec = taskPlannerForUser.getTaskExecution( id );
        if(taskExec == null) {
            throw new ClientMessageException( TaskPlannerServerPlugin.MSG.getMsg( "error.taskdoesnotexist" ) );
        }
        TaskDefinition task = taskPlannerForUser.getTaskDefinition( id );
        // The definition is checked separately because an execution alone is not enough to
        // describe the task.
        if(task == null) {
            throw new ClientMessageException( TaskPlannerServerPlugin.MSG.getMsg( "error.taskdoesnotexist" ) );
        }
        // The owner's scope stays open only while the description is built and is closed by
        // try-with-resources when the response is returned.
        try(    UserAccountScope temp = UserAccountScope.create( taskExec.getOwnerId() ) ) {
            TaskDescription taskDescription = TaskDescriptions.toTaskDescription( taskExec, task, false );
            return new TaskDetailsResponse( taskDescription );
        }
    }
}
