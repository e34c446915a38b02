/*
 * Saves the user's task planner view options, and when the "display all users' tasks" flag
 * changes, pushes a rebuilt task list to the client over the web socket. The previous options are
 * read as JSON from the user's account field, and a missing flag defaults to whether the user has
 * task planner admin permission. The new options are written before the comparison. If the flag
 * changed, the tasks are gathered, converted, split into pages and sent as
 * "taskplanner.tasklistchanged" events to the request's polling id, and the first event tells the
 * client to drop its previous list.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.TaskDescriptions;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.events.data.TaskListUpdateData;
import com.inet.taskplanner.server.webinterface.events.data.ViewOptionsData;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves the given view options
 */
public class ViewOptionsHandler extends TaskPlannerServiceMethod<ViewOptionsData, Void> {

    @Override
    public String getMethodName() {
        return "taskplanner.viewoptions";
    }

    @Override
    public Void handle( TaskPlannerForUsers taskPlannerForUser, ViewOptionsData request ) throws ClientMessageException {
        Map<String, String> oldViewOptions = new HashMap<>();
        UserManager um = UserManager.getInstance();
        UserAccount account = um.getCurrentUserAccount();
        // The options are stored as one JSON string that encodes a string map, and a user who
        // never saved options has none, which leaves the empty map.
        String value = (String)account.getValue( TaskPlannerServerPlugin.USERFIELD_TASKPLANNERVIEWOPTIONS );
        if(value != null) {
            oldViewOptions = new Json().fromJson( value, HashMap.class );
        }

        boolean globalTaskPermission = SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN );
        // A missing flag counts as admin permission. So an admin with no saved options who sends
        // "false" goes from true to false, and the list is resent with only their own tasks.
        if (oldViewOptions.get("filtering_displayAllUser") == null) {
            oldViewOptions.put( "filtering_displayAllUser", Boolean.toString( globalTaskPermission ) );
        }

        MutableUserData userData = new MutableUserData();
        userData.put( TaskPlannerServerPlugin.USERFIELD_TASKPLANNERVIEWOPTIONS, new Json().toJson( request.getViewOptions() ) );
        // The stored options are replaced entirely by the request's map; nothing from the old map
        // is merged in.
        um.updateUserData( account.getID(), userData );

        boolean oldDisplayAllUser = Boolean.parseBoolean( oldViewOptions.get( "filtering_displayAllUser" ) );
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or other value
        // means false.
        boolean newDisplayAllUser = Boolean.parseBoolean( request.getViewOptions().get( "filtering_displayAllUser" ) );

        // When the flag is unchanged, nothing is sent, because the client's current list already
        // matches the view.
        if( oldDisplayAllUser != newDisplayAllUser ) {
            List<TaskDescription> newTaskList = new ArrayList<>();
            List<GUID> taskIDs;
            // either all tasks or only the user's own tasks
            if(newDisplayAllUser) {
                taskIDs = taskPlannerForUser.getAllTaskIDs();
            } else {
                taskIDs = taskPlannerForUser.getUserTaskIDs();
            }
            // A null id list leaves the task list empty, and that empty list is still sent so the
            // client clears its view.
            if( taskIDs != null ) {
                // describe every task that still has an execution and a definition
                for( GUID taskID : taskIDs ) {
                    TaskExecution taskExec = taskPlannerForUser.getTaskExecution( taskID );
                    TaskDefinition taskDef = taskPlannerForUser.getTaskDefinition( taskID );
                    if( taskExec == null || taskDef == null ) {
                        continue;
                    }
                    newTaskList.add( TaskDescriptions.toTaskDescription( taskExec, taskDef, true ) );
                }
            }
            String pollingID = request.getPollingID();
            List<List<TaskDescription>> splittetList = TaskDescriptions.splitIntoPages( newTaskList );
            // Without pages, one event carries the whole list with the remove flag set, so the
            // client still replaces its old data.
            if( splittetList == null || splittetList.isEmpty() ) {
                TaskListUpdateData data = new TaskListUpdateData( newTaskList, true );
                WebSocketEventHandler.getInstance().sendEvent(pollingID, () -> new WebSocketEventData( "taskplanner.tasklistchanged", data ));
            } else {
                for(int partNr = 0; partNr < splittetList.size(); partNr ++ ) {
                    // Only the first page clears earlier data and the rest append, so three pages
                    // send the flags true, false, false.
                    boolean removePreviousData = partNr == 0;
                    // A fresh data object for each page keeps the value the lambda captures
                    // effectively final.
                    TaskListUpdateData data = new TaskListUpdateData( splittetList.get( partNr ), removePreviousData );
                    WebSocketEventHandler.getInstance().sendEvent(pollingID, () -> new WebSocketEventData( "taskplanner.tasklistchanged", data ));
                }
            }


        }
        return null;
    }
}
