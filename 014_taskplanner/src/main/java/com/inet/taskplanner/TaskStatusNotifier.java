/*
 * Turns task planner events into notifications for the owner of the task's execution. notify
 * ignores every event except execution start, progress and end. For those, it looks up the task's
 * definition and execution by ID and builds one Notification carrying the task ID, a grouping key
 * and a target URL. It then sets the title and message according to the event type and sends the
 * notification. A failed run sends the same object twice: first as a failure notice, then
 * regrouped with the first error text.
 */
package com.inet.taskplanner;

import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEvent.TaskEventType;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.history.HistoryEntry;

import java.util.List;

/**
 * This listener listens for task events from the {@link TaskPlanner} and sends notifications to the task owner.
 */
public final class TaskStatusNotifier implements TaskEventListener
{
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void notify( TaskEvent event )
    {
        // Only these three event types lead to a notification; any other type returns before
        // anything is looked up.
        if( event.getType() != TaskEventType.EXECUTION_STARTED && event.getType() != TaskEventType.EXECUTION_ENDED
            && event.getType() != TaskEventType.PROGRESS )
        {
            return;
        }
        // The definition supplies the task name used in every title and message, and the execution
        // supplies the recipient through getOwnerId.
        TaskDefinition taskDef = TaskPlanner.getInstance().getTaskDefinition( event.getTaskID() );
        TaskExecution execution = TaskPlanner.getInstance().getTaskExecution( event.getTaskID() );
        // The empty title and message are placeholders that each branch below overwrites; the
        // third argument is the localized plugin id.
        Notification notification = new Notification( "", "", TaskPlannerServerPlugin.MSG.getMsg( "plugin.id" ) );
        notification.setGroupingKey( "taskplanner.notification.status" );
        notification.setId( event.getTaskID() );
        // Drops the leading character of the module path and appends the task ID, so a path /x and
        // task ID 42 give x/42.
        notification.setTargetUrl( TaskPlannerModule.PATH.substring( 1 ) + "/" + event.getTaskID().toString() );
        if( event.getType() == TaskEventType.EXECUTION_STARTED )
        {
            notification.setTitle( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskstarted",
                                                                       taskDef.getName() ) );
            notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskstarted.message",
                                                                         taskDef.getName() ) );
            // Start and progress notices are marked permanent; end notices never call
            // setPermanent.
            notification.setPermanent( true );
            NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
        }
        else if( event.getType() == TaskEventType.PROGRESS )
        {
            // A progress event that arrives after the execution has stopped running is dropped, so
            // a late progress notice is not sent after the end.
            if( !execution.isRunning() )
            {
                return;
            }
            notification.setTitle( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskprogress",
                                                                       taskDef.getName() ) );
            notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskprogress.message",
                                                                         taskDef.getName(), String.valueOf( event.getProgress() ) ) );
            notification.setPermanent( true );
            NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
        }
        else if( event.getType() == TaskEventType.EXECUTION_ENDED )
        {
            // The last entry of the list is taken as the run that just ended. An empty list would
            // make get(-1) throw IndexOutOfBoundsException.
            List<HistoryEntry> history = execution.getExecutionHistory().getLastExecutions();
            HistoryEntry last = history.get( history.size() - 1 );
            List<String> errors = last.getErrors();
            // A null or empty error list counts as success.
            if( errors != null && !errors.isEmpty() )
            {
                notification.setCritical( true );
                notification.setTitle( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskfailed",
                                                                       taskDef.getName() ) );
                notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskfailed.message",
                                                                         taskDef.getName() ) );
                NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
                // The second send reuses the same object, which keeps the failure title and
                // critical flag, but moves it to the error grouping key and replaces the message
                // with only the first error.
                notification.setGroupingKey( "taskplanner.notification.error" );
                notification.setMessage( errors.get( 0 ) );
                NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
            }
            else
            {
                notification.setTitle( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.tasksuccess",
                                                                       taskDef.getName() ) );
                notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.tasksuccess.message",
                                                                         taskDef.getName() ) );
                NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
            }
        }
    }
}
