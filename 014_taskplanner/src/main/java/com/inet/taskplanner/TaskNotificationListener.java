/*
 * Turns task planner execution events into user notifications about a task's start, progress and
 * end. Only started, progress and ended events are handled. Each one is first checked against the
 * task planner: the task definition and execution must exist, the task must not be a system task,
 * and the event's execution id must match the last execution history entry. A single notification
 * keyed by the task id is then filled in for the event type and sent to the execution's owner.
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
 * Will listen for execution events of the task planner and send the appropriate notifications
 */
public final class TaskNotificationListener implements TaskEventListener
{
    @Override
    public void notify( TaskEvent event )
    {
        // Any other event type falls through with no notification.
        if ( event.getType() == TaskEventType.EXECUTION_STARTED || event.getType() == TaskEventType.EXECUTION_ENDED
            || event.getType() == TaskEventType.PROGRESS )
        {
            TaskDefinition definition = TaskPlanner.getInstance().getTaskDefinition( event.getTaskID() );
            TaskExecution execution = TaskPlanner.getInstance().getTaskExecution( event.getTaskID() );
            // Both objects are looked up by the event's task id; if either lookup returns null,
            // the event is ignored.
            if ( execution == null || definition == null )
            {
                return;
            }
            // System tasks never produce notifications, whatever the event type.
            if ( definition.isSystemTask() )
            {
                return;
            }
            HistoryEntry historyEntry = null;
            // Only the last element of the history list is compared with the event; an empty or
            // null list leaves historyEntry null, and the event is dropped below.
            List<HistoryEntry> lastExecutions = execution.getExecutionHistory().getLastExecutions();
            if ( lastExecutions != null && lastExecutions.size() > 0 )
            {
                historyEntry = lastExecutions.get( lastExecutions.size() - 1 );
            }
            // Drops events whose execution id differs from the one in the last history entry, so
            // events from any other execution send nothing.
            if ( historyEntry == null || !historyEntry.getExecutionId().equals( event.getExecutionID() ) )
            {
                return;
            }
            // Title and message start empty and are set in the branch for the event type.
            Notification notification = new Notification( "", "" );
            notification.setGroupingKey( "taskplanner.notification.status" );
            // All notifications for one task share the task id, whatever the event type.
            notification.setId( event.getTaskID() );
            // PATH starts with a slash, so substring(1) drops it: a PATH of "/taskplanner" and
            // task id 42 give "taskplanner/42".
            notification.setTargetUrl(
                TaskPlannerModule.PATH.substring( 1 ) + "/" + event.getTaskID().toString() );

            if ( event.getType() == TaskEventType.EXECUTION_STARTED )
            {
                notification.setTitle(
                    TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskstarted", definition.getName() ) );
                notification.setMessage( TaskPlannerServerPlugin.MSG
                    .getMsg( "taskplanner.notification.taskstarted.message", definition.getName() ) );
                notification.setPermanent( true );
                NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
            }
            else if ( event.getType() == TaskEventType.PROGRESS )
            {
                if ( !execution.isRunning() )
                {
                    // execution already ended. Do not send a progress notification. It could be send after the
                    // execution end notification
                    return;
                }
                notification.setTitle(
                    TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskprogress", definition.getName() ) );
                notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskprogress.message",
                                                                             definition.getName(),
                                                                             String.valueOf( event.getProgress() ) ) );
                notification.setPermanent( true );
                NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
            }
            else if ( event.getType() == TaskEventType.EXECUTION_ENDED )
            {
                List<String> errors = historyEntry.getErrors();
                // Any non-empty error list counts as failure, even if it holds only one entry.
                if ( errors != null && !errors.isEmpty() )
                {
                    notification.setCritical( true );
                    notification.setTitle( TaskPlannerServerPlugin.MSG
                        .getMsg( "taskplanner.notification.taskfailed", definition.getName() ) );
                    notification.setMessage( TaskPlannerServerPlugin.MSG
                        .getMsg( "taskplanner.notification.taskfailed.message", definition.getName() ) );
                    NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
                    // The same object is sent again, so the critical flag and failure title carry
                    // over; only the grouping key and message change, and the message becomes the
                    // first error only.
                    notification.setGroupingKey( "taskplanner.notification.error" );
                    notification.setMessage( errors.get( 0 ) );
                    NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
                }
                else
                {
                    notification.setTitle( TaskPlannerServerPlugin.MSG
                        .getMsg( "taskplanner.notification.tasksuccess", definition.getName() ) );
                    notification.setMessage( TaskPlannerServerPlugin.MSG
                        .getMsg( "taskplanner.notification.tasksuccess.message", definition.getName() ) );
                    NotificationManager.getInstance().sendNotification( execution.getOwnerId(), notification );
                }
            }
        }
    }
}
