/*
 * Turns task planner events into user notifications for the owner of the task's execution. Only
 * start, progress and end events are handled, and only when both the task's definition and its
 * execution can be looked up by the event's task ID. Each accepted event builds one notification
 * that shares its ID and target with the others for the same task; an ended run with errors sends
 * two.
 */
package com.inet.taskplanner;

import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.history.HistoryEntry;

import java.util.List;

/**
 * listen to task events and send task notifications
 *
 */
public final class TaskEventNotifier implements TaskEventListener
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void notify( TaskEvent event )
    {
        // Any other event type falls through and nothing is sent.
        if( event.getType() == TaskEvent.TaskEventType.EXECUTION_STARTED
            || event.getType() == TaskEvent.TaskEventType.EXECUTION_ENDED
            || event.getType() == TaskEvent.TaskEventType.PROGRESS )
        {
            TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition( event.getTaskID() );
            TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( event.getTaskID() );
            // With either lookup missing there is no name for the texts and no owner to send to,
            // so the event is dropped.
            if( taskDefinition == null || taskExecution == null )
                return;

            // Title and message are set in each branch below.
            Notification notification = new Notification( "", "" );
            notification.setGroupingKey( "taskplanner.notification.status" );
            // Using the task ID as notification ID ties every message of one task together.
            notification.setId( event.getTaskID() );
            // The substring drops the leading slash, so a task with ID 42 gets the target
            // "taskplanner/42".
            notification.setTargetUrl( "/taskplanner".substring(1) + "/" + event.getTaskID().toString());

            if( event.getType() == TaskEvent.TaskEventType.EXECUTION_STARTED )
            {
                notification.setTitle(
                        TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskstarted", taskDefinition.getName() ) );
                notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskstarted.message",
                                                taskDefinition.getName() ) );
                // Start and progress notifications are marked permanent; end notifications are
                // not.
                notification.setPermanent( true );
                NotificationManager.getInstance().sendNotification( taskExecution.getOwnerId(), notification );
            }
            else if( event.getType() == TaskEvent.TaskEventType.PROGRESS )
            {
                // Progress events that arrive when the execution no longer reports itself running
                // are ignored.
                if( !taskExecution.isRunning() )
                    return;
                notification.setTitle( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskprogress",
                                taskDefinition.getName() ) );
                // The progress value is turned into text and passed as the second message
                // argument.
                notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskprogress.message",
                                                taskDefinition.getName(), String.valueOf( event.getProgress() ) ) );
                notification.setPermanent( true );
                NotificationManager.getInstance().sendNotification( taskExecution.getOwnerId(), notification );
            }
            else if( event.getType() == TaskEvent.TaskEventType.EXECUTION_ENDED )
            {

                List<HistoryEntry> history = taskExecution.getExecutionHistory().getLastExecutions();
                // The errors come from the last entry of the history list, so that list must hold
                // at least one entry.
                List<String> errors = history.get( history.size() - 1 ).getErrors();
                // A null or empty error list counts as success.
                if( errors != null && !errors.isEmpty() )
                {
                    notification.setCritical( true );
                    notification.setTitle(
                            TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskfailed", taskDefinition.getName() ) );
                    notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.taskfailed.message",
                            taskDefinition.getName() ) );
                    NotificationManager.getInstance().sendNotification( taskExecution.getOwnerId(), notification );

                    // The second send reuses the same object: ID, title, target and critical flag
                    // stay, and only the grouping key and message change.
                    notification.setGroupingKey( "taskplanner.notification.error" );
                    // Only the first error is shown; any further errors are not sent.
                    notification.setMessage( errors.get( 0 ) );
                    NotificationManager.getInstance().sendNotification( taskExecution.getOwnerId(), notification );
                }
                else
                {
                    notification.setTitle(
                            TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.tasksuccess", taskDefinition.getName() ) );
                    notification.setMessage( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.notification.tasksuccess.message",
                            taskDefinition.getName() ) );
                    NotificationManager.getInstance().sendNotification( taskExecution.getOwnerId(), notification );
                }
            }
        }
    }
}
