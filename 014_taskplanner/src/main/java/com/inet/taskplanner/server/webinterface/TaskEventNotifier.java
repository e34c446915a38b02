/*
 * Pushes task-change and task-progress events over one websocket connection, which is looked up
 * again by polling ID for every send. sendTaskEvent finds the logged-in account in the HTTP
 * session and skips tasks the user may not see. It then either sends a task-changed message or
 * passes progress through a per-task throttle map. flushPendingProgress holds the same lock, sends
 * progress that the throttle held back, and drops idle entries.
 */
package com.inet.taskplanner.server.webinterface;

import com.inet.authentication.LoginProcessor;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.events.data.TaskChangedData;
import com.inet.taskplanner.server.webinterface.events.data.TaskProgressData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Sender of events toward the client. This class represents the connection from one client.
 */
public class TaskEventNotifier {

  private TaskPlannerWebSocketHandler registry;
  private String pollingID;
  /**
   * Keyed by task ID string and guarded by synchronizing on the map itself, because both
   * sendTaskEvent and flushPendingProgress change it.
   */
  private HashMap<String, ProgressState> throttles = new HashMap<>();

  /**
   * Holds the newest progress payload for one task, when progress for it was last actually sent,
   * and how many updates have been held back since then.
   */
  private static class ProgressState {
    private TaskProgressData data;
    private long lastSent;
    private int count;
  }

  /**
   * @param registry registry to get the connection information from
   * @param pollingID the polling id of this connection.
   */
  public TaskEventNotifier(TaskPlannerWebSocketHandler registry, String pollingID) {
    this.registry = registry;
    this.pollingID = pollingID;
  }

  /**
   * Send a task related event to the client
   *
   * @param event the event to send
   */
  public void sendTaskEvent(TaskEvent event) {
    // A closed or unknown connection makes the event drop silently.
    WebsocketConnection polling = registry.getConnection(pollingID);
    if (polling == null) {
      return;
    }
    HttpSession session = polling.getActiveHttpSession();
    if (session == null) {
      return;
    }
    UserAccount account = null;
    Object webUserInfo = session.getAttribute("WebUserInfo");
    if (webUserInfo instanceof LoginProcessor) {
      LoginProcessor loginProcessor = (LoginProcessor)webUserInfo;
      account = UserManager.getInstance().getUserAccount(loginProcessor.getUserAccountID());
    }
    // Nothing is sent without a logged-in account, because what the user may see depends on the
    // account.
    if (account == null) {
      return;
    }
    polling.setSessionLocale();
    boolean isAdmin = SystemPermissionChecker.hasAnyPermission(account, new Permission[]{TaskPlanner.PERMISSION_TASKPLANNER_ADMIN});
    HashMap<String, Object> userProperties = new HashMap<>();
    String propertyString = (String)account.getValue(TaskPlannerServerPlugin.USERFIELD_TASKPLANNERVIEWOPTIONS);
    if (propertyString != null) {
      userProperties = new Json().fromJson(propertyString, HashMap.class);
    }
    // The stored option may be a string or another JSON type. When it is absent it defaults to the
    // admin flag, so admins see all users' tasks by default.
    Object allUser = userProperties.get("filtering_displayAllUser");
    if (allUser == null) {
      allUser = Boolean.valueOf(isAdmin).toString();
      userProperties.put("filtering_displayAllUser", (String)allUser);
    }
    boolean checkTaskForOwner = false;
    if (allUser instanceof String) {
      allUser = Boolean.parseBoolean((String)allUser);
      if (!(boolean)allUser || !isAdmin) {
        checkTaskForOwner = true; // only show own tasks if the user is no admin or does not want to see all users
      }
    } else {
      // A non-string value, such as a JSON boolean, is ignored here and only admin status decides.
      checkTaskForOwner = !isAdmin;
    }
    TaskExecution execution = null;
    boolean isRemoveEvent = TaskEvent.TaskEventType.REMOVED.equals(event.getType());
    // Removal events skip the lookup and the owner check, so they reach every user and execution
    // stays null.
    if (!isRemoveEvent) {
      execution = TaskPlanner.getInstance().getTaskExecution(event.getTaskID());
      if (execution != null && checkTaskForOwner) {
        if (!account.getID().equals(execution.getOwnerId())) {
          return;
        }
      }
    }

    if (event.getType() == TaskEvent.TaskEventType.PROGRESS) {
      if (execution != null) {
        // -1 means no history entry supplied a series count.
        int count = -1;
        ExecutionHistory history = execution.getExecutionHistory();
        if (history != null) {
          @SuppressWarnings("unchecked")
          List<HistoryEntry> entries = history.getLastExecutions();
          if (entries != null && entries.size() > 0) {
            count = entries.get(entries.size() - 1).getExecutedSeriesCount();
          }
        }
        TaskProgressData data = new TaskProgressData(execution.getTaskID().toString(), event.getProgress(), count);
        synchronized (this.throttles) {
          long cTime = System.currentTimeMillis();
          ProgressState ps = new ProgressState();
          ps.data = data;
          // The new state always replaces the old one, so only the newest payload for a task is
          // kept.
          ProgressState existState = this.throttles.put(execution.getTaskID().toString(), ps);
          // send at most once per second, pending updates are sent by flushPendingProgress
          if (existState == null || cTime - existState.lastSent > 1000L || existState.count > 50) {
            ps.lastSent = cTime;
            polling.sendEvent("taskplanner.taskprogress", data);
          } else {
            if (existState != null) {
              // The held state keeps the old send time so the one-second window does not restart
              // with each suppressed update.
              ps.lastSent = existState.lastSent;
              ps.count = existState.count + 1;
            }
          }
        }
      }
      return;
    }

    TaskDescription data = null;
    if (execution != null) {
      TaskDefinition taskDef = TaskPlanner.getInstance().getTaskDefinition(execution.getTaskID());
      if (taskDef != null) {
        data = TaskDescriptionBuilder.buildTaskDescription(execution, taskDef, true);
      }
    }
    // A removed task has no execution, so its description is built from the ID alone. Other events
    // with no execution or no definition send nothing.
    if (data == null && isRemoveEvent) {
      data = new TaskDescription(event.getTaskID().toString(), null, null);
    }
    if (data != null) {
      polling.sendEvent("taskplanner.taskchanged", new TaskChangedData(data, isRemoveEvent));
    }
  }

  /**
   * Flush all pending progress updates to the client
   */
  void flushPendingProgress() {
    synchronized (this.throttles) {
      long time = System.currentTimeMillis();
      for (Iterator<Map.Entry<String, ProgressState>> it = this.throttles.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, ProgressState> states = it.next();
        ProgressState state = states.getValue();
        if (state.count == 0) {
          // Nothing pending: the entry is dropped once the throttle interval has passed.
          if (time - state.lastSent > 1000L) {
            it.remove();
          }
          continue;
        }
        // Continuing the example, a flush at t=1200 sends the payload held at t=300 and resets
        // count to 0. A flush at t=2300 then takes the branch above, because 1100 is over 1000,
        // and removes the entry.
        if (time - state.lastSent > 1000L || state.count > 50) {
          state.lastSent = time;
          state.count = 0;
          // The state is reset before the connection check, so a pending update is discarded if
          // the connection is gone.
          WebsocketConnection polling = registry.getConnection(pollingID);
          if (polling != null) {
            polling.sendEvent("taskplanner.taskprogress", state.data);
          }
        }
      }
    }
  }
}
