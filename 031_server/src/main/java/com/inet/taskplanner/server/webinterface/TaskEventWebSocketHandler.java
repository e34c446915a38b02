package com.inet.taskplanner.server.webinterface;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.events.data.TaskChangedData;
import com.inet.taskplanner.server.webinterface.events.data.TaskProgressData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Sends task events to the web socket session of the given polling ID, filtered by the permissions and view options
 * of the current user.
 *
 */
public class TaskEventWebSocketHandler
{

  /**
   * Per-task state: the latest progress, when progress was last sent, and how many progress events
   * were held back since.
   */
  private static class ProgressThrottle
  {
    private TaskProgressData progressData;

    private long lastSentMillis;

    private int heldBackCount;
  }

  private String pollingID;

  /**
   * Keyed by task ID string. Guarded by synchronized(throttles), because both the event supplier
   * and flushThrottledProgress use it.
   */
  private HashMap<String, ProgressThrottle> throttles = new HashMap<>();

  /**
   * Minimum time between two sent progress events of a task.
   */
  private static final long MIN_SENDRATE_MILLIS = 1000;

  /**
   * flushThrottledProgress sends at once when more than this many progress events were held back.
   */
  private static final int MAX_SEND_PROGRESS_EVENTS = 50;

  /**
   * Creates a new instance
   *
   * @param pollingID polling ID of the user's session
   */
  public TaskEventWebSocketHandler( String pollingID )
  {
    this.pollingID = pollingID;
  }

  /**
   * Informs about the task event.
   *
   * @param event the TaskEvent
   */
  public void onTaskEvent( TaskEvent event )
  {
    // The supplier returns null when this session gets no event.
    WebSocketEventHandler.getInstance().sendEvent( pollingID, () -> {

      UserAccount taskUser = UserManager.getInstance().getCurrentUserAccount();

      if( taskUser == null )
      {
        return null;
      }

      if( !SystemPermissionChecker.hasAnyPermission( taskUser, TaskPlanner.PERMISSION_TASKPLANNER ) )
      {
        return null;
      }

      final boolean isAdmin = SystemPermissionChecker.hasAnyPermission( taskUser, TaskPlanner.PERMISSION_TASKPLANNER_ADMIN );

      // default is true for admins and false for other users

      Map<String, Object> taskPlannerViewOptions = new HashMap<>();
      String jsonViewOption = (String)taskUser.getValue( TaskPlannerServerPlugin.USERFIELD_TASKPLANNERVIEWOPTIONS );
      if( jsonViewOption != null )
      {
        // View options are stored on the user account as a JSON object.
        taskPlannerViewOptions = new Json().fromJson( jsonViewOption, HashMap.class );
      }
      Object displayAllUser = taskPlannerViewOptions.get( "filtering_displayAllUser" );

      if( displayAllUser == null )
      {
        // The default goes only into the local map; it is not written back to the account.
        displayAllUser = Boolean.valueOf( isAdmin ).toString();
        taskPlannerViewOptions.put( "filtering_displayAllUser", (String)displayAllUser );
      }

      // Only admins whose option is "true" see all tasks. An admin with "false" sees only their
      // own tasks, and a non-admin with "true" gets false. A non-String value falls back to
      // isAdmin.
      final boolean displayAll = displayAllUser instanceof String ? Boolean.parseBoolean( (String)displayAllUser )
                                                                    && isAdmin : isAdmin;

      // try to find the execution because we need the progress in the UI,
      // except for a removed event, then the changed task is sent to inform the UI to remove the card
      boolean taskRemoved = TaskEvent.TaskEventType.REMOVED.equals( event.getType() );
      TaskExecution execution = null;
      if( !taskRemoved )
      {
        try
        {
          // Yields null for unknown tasks or rejected owners. AccessDeniedException also leaves
          // execution null, so only a REMOVED event can still produce a message.
          execution = TaskPlannerForUsers.getInstance().getTaskExecution( event.getTaskID() );
          if( execution != null )
          {
            // only the owner, the privileged account or users displaying all tasks receive the event
            if( !displayAll && !taskUser.getID().equals( execution.getOwnerId() )
                && !UserManager.PRIVILEGED_ACCOUNT_ID.equals( execution.getOwnerId() ) )
            {
              return null;
            }
          }
        }
        catch( AccessDeniedException e )
        {
          // on exception - no execution or not allowed
        }
      }

      // throttle progress events
      if( event.getType() == TaskEvent.TaskEventType.PROGRESS )
      {
        boolean ignore = false;
        // Stays -1 when there is no history entry.
        int executedSeriesCount = -1;
        HistoryEntry last = null;

        if( execution != null )
        { // only send progress of the latest execution
          ExecutionHistory history = execution.getExecutionHistory();
          if( history != null )
          {
            List<HistoryEntry> lastFinished = history.getLastExecutions();
            if( lastFinished != null && lastFinished.size() > 0 )
            {
              last = lastFinished.get( lastFinished.size() - 1 );
              executedSeriesCount = last.getExecutedSeriesCount();
            }
          }

          // Progress of any execution other than the latest history entry is dropped. For example,
          // if the last entry is execution A, progress for B is not sent.
          ignore = last != null && !last.getExecutionId().equals( event.getExecutionID() );
        }

        if( execution != null && !ignore )
        {
          TaskProgressData progressData = new TaskProgressData( execution.getTaskID().toString(), event.getProgress(),
                                                                executedSeriesCount );
          synchronized( throttles )
          {
            long time = System.currentTimeMillis();
            // A new throttle replaces the old one on every event, so progressData always holds the
            // newest value. Timing and count are carried over below.
            ProgressThrottle throttle = new ProgressThrottle();
            throttle.progressData = progressData;
            ProgressThrottle oldThrottle = throttles.put( execution.getTaskID().toString(), throttle );

            // send at most once per MIN_SENDRATE_MILLIS; suppressed progress is counted and
            // sent later by flushThrottledProgress
            if( oldThrottle == null || time - oldThrottle.lastSentMillis > MIN_SENDRATE_MILLIS
                || oldThrottle.heldBackCount > MAX_SEND_PROGRESS_EVENTS )
            {
              // lastSentMillis only moves when an event is actually sent.
              throttle.lastSentMillis = time;
              return new WebSocketEventData( "taskplanner.taskprogress", progressData );
            }
            if( oldThrottle != null )
            {
              // For example, progress sent at t=0 and held at t=400 gives count 1. A flush after
              // t=1000 then sends the t=400 value.
              throttle.lastSentMillis = oldThrottle.lastSentMillis;
              throttle.heldBackCount = oldThrottle.heldBackCount + 1;
            }
          }
        }
      }

      if( event.getType() == TaskEvent.TaskEventType.EXECUTION_ENDED )
      {
        // remove last known progress for finished execution
        boolean ignore = false;
        HistoryEntry last = null;

        if( execution != null )
        {
          ExecutionHistory history = execution.getExecutionHistory();
          List<HistoryEntry> lastExecutions = history.getLastExecutions();
          if( lastExecutions != null && lastExecutions.size() > 0 )
          {
            last = lastExecutions.get( lastExecutions.size() - 1 );
          }
          ignore = last != null && !last.getExecutionId().equals( event.getExecutionID() );
        }

        // ignore wrong ended execution events
        if( !ignore )
        {
          synchronized( throttles )
          {
            // Dropping the entry stops flushThrottledProgress from sending progress for an
            // execution that has ended.
            throttles.remove( event.getTaskID().toString() );
          }
        }
      }

      // send changed event of the task, except we can not find an execution
      TaskDescription taskChanged = null;
      if( execution != null )
      {
        TaskDefinition originTask = TaskPlannerForUsers.getInstance().getTaskDefinition( execution.getTaskID() );
        if( originTask != null )
        {
          taskChanged = TaskDescriptions.toTaskDescription( execution, originTask, true );
        }
      }

      // if we got a removed event we must inform the UI
      if( taskChanged == null && taskRemoved )
      {
        // A description with only the ID, sent with the removed flag, tells the UI to drop the
        // card.
        taskChanged = new TaskDescription( event.getTaskID().toString(), null, null );
      }

      if( taskChanged != null && taskChanged.isSystemTask() && !displayAll )
      {
        // Users who don't see all tasks get system tasks reported as removed.
        return createTaskChangedEvent( event.getTaskID().toString() );
      }

      if( taskChanged != null )
      {
        TaskChangedData data = new TaskChangedData( taskChanged, taskRemoved );
        return new WebSocketEventData( "taskplanner.taskchanged", data );
      }

      return null;
    } );
  }

  /**
   * Sends the latest held progress of every task whose interval has passed, then resets its count.
   */
  void flushThrottledProgress()
  {
    synchronized( throttles )
    {
      long time = System.currentTimeMillis();
      for( Map.Entry<String, ProgressThrottle> e : throttles.entrySet() )
      {
        ProgressThrottle throttle = e.getValue();

        // Entries stay until EXECUTION_ENDED removes them. Once the interval has passed, the
        // latest progress is sent again on the next flush.
        if( time - throttle.lastSentMillis > MIN_SENDRATE_MILLIS || throttle.heldBackCount > MAX_SEND_PROGRESS_EVENTS )
        {
          // send the latest known progress and reset the throttle
          throttle.lastSentMillis = time;
          throttle.heldBackCount = 0;
          WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                         () -> new WebSocketEventData( "taskplanner.taskprogress",
                                                                                       throttle.progressData ) );
        }
      }
    }
  }

  /**
   * Helper method to create a suppressed task event
   * 
   * @param taskID the taskID of the suppressed task event
   * @return the created web socket event data of the suppressed task event
   */
  private WebSocketEventData createTaskChangedEvent( String taskID )
  {
    // reports the task as removed so that it is not shown
    TaskDescription taskChanged = new TaskDescription( taskID, null, null );
    TaskChangedData data = new TaskChangedData( taskChanged, true );
    return new WebSocketEventData( "taskplanner.taskchanged", data );
  }
}
