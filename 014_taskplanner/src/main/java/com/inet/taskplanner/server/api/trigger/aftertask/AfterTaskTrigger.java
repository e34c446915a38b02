/*
 * Runs a stored action when an execution of one source task ends, optionally only after a
 * successful or a failed run. activate stores the action and registers this object with the
 * TaskPlanner event listeners, and deactivate clears it and unregisters. notify filters each event
 * by type, source task and condition before running the action. Success is judged by finding the
 * execution in the task's recent history. The volatile fields are shared between the activating
 * thread and the event threads.
 */
package com.inet.taskplanner.server.api.trigger.aftertask;

import com.inet.id.GUID;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A trigger that runs its action after an execution of another task has ended.
 */
public class AfterTaskTrigger implements TaskEventListener, Trigger {

  @Nullable
  private final GUID sourceTaskID;

  @Nonnull
  private final String condition;

  private volatile boolean activated;

  private volatile TriggerAction action;

  /**
   * Constructor
   * 
   * @param sourceTaskID the ID of the task whose executions fire this trigger
   * @param condition the condition of the trigger, one of "always", "success" or "failure"; null or blank means "always"
   */
  public AfterTaskTrigger(@Nullable String sourceTaskID, @Nullable String condition) {
    this.sourceTaskID = parseTaskID(sourceTaskID);
    // Only "success" and "failure" filter in notify, so any other string also behaves like
    // "always".
    this.condition = (condition == null || condition.isBlank()) ? "always" : condition;
  }

  @Override
  public void activate(GUID taskId, TriggerAction action) {
    this.action = action;
    this.activated = true;
    registerListener(this);
  }

  @Override
  public void deactivate() {
    this.activated = false;
    this.action = null;
    unregisterListener(this);
  }

  @Override
  public void notify(TaskEvent event) {
    // A local copy is used so that a concurrent deactivate nulling the field cannot make
    // action.run() fail after the null check.
    TriggerAction action = this.action;
    if (!activated || action == null) {
      return;
    }
    if (event.getType() != TaskEvent.TaskEventType.EXECUTION_ENDED) {
      return;
    }
    // A blank or unparseable source ID leaves sourceTaskID null, so such a trigger never fires.
    if (sourceTaskID == null || !sourceTaskID.equals(event.getTaskID())) {
      return;
    }

    if ("success".equals(this.condition) && !isSuccessfulExecution(event)) {
      return;
    }
    if ("failure".equals(this.condition) && isSuccessfulExecution(event)) {
      return;
    }

    // Runtime exceptions from the action are logged here instead of reaching the caller of notify.
    try {
      action.run();
    } catch (RuntimeException re) {
      TaskPlannerServerPlugin.LOGGER.error(re);
    }
  }

  protected boolean isSuccessfulExecution(@Nonnull TaskEvent event) {
    GUID executionID = event.getExecutionID();
    if (executionID == null) {
      return false;
    }

    TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution(event.getTaskID());
    if (taskExecution == null || taskExecution.getExecutionHistory() == null) {
      return false;
    }
    List<HistoryEntry> lastTasks = taskExecution.getExecutionHistory().getLastExecutions();
    // The history is scanned from its end. An execution counts as successful only if it has a
    // finish time above zero and no errors. If it is missing from the recent history, the result
    // is false, so "failure" fires and "success" does not.
    for (int i = lastTasks.size() - 1; i >= 0; i--) {
      HistoryEntry he = lastTasks.get(i);
      if (executionID.equals(he.getExecutionId())) {
        return he.getExecutionFinishTime() > 0 && he.getErrors().isEmpty();
      }
    }
    // not in last executions, seems to be an old execution
    return false;
  }

  protected void registerListener( @Nonnull TaskEventListener listener) {
    TaskPlanner.getInstance().registerEventListener(listener);
  }

  protected void unregisterListener(@Nonnull TaskEventListener listener) {
    TaskPlanner.getInstance().unregisterEventListener(listener);
  }

  /**
   * Malformed IDs give null instead of an exception, so construction never fails on a bad ID.
   */
  private static @Nullable GUID parseTaskID(@Nullable String sourceTaskID) {
    GUID taskId = null;
    if (sourceTaskID != null && !sourceTaskID.isBlank()) {
      try {
        taskId = GUID.valueOf(sourceTaskID);
      } catch (IllegalArgumentException iae) {
        // just ignore
      }
    }
    return taskId;
  }
}
