package com.inet.taskplanner.server.api.event;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An event which gets send when a tasks state changes.
 */
@PublicApi
public class TaskEvent {

  /**
   * @see TaskEvent
   */
  @PublicApi
  public enum TaskEventType {
    /**
     * a task was added.
     */
    ADDED,
    /**
     * a task was modified.<br>
     *
     */
    MODIFIED,
    /**
     * a task was activated.
     */
    ACTIVATED,
    /**
     * a task was deactivated.
     */
    DEACTIVATED,
    /**
     * a task was removed.
     */
    REMOVED,
    /**
     * a task execution was started
     */
    EXECUTION_STARTED,
    /**
     * a taskexecution reports a new progress
     */
    PROGRESS,
    /**
     * a taskexecution was ended
     */
    EXECUTION_ENDED;
  }

  private final TaskEventType type;

  private final GUID taskID;

  private final GUID executionID;

  private final int progress;

  /**
   * Create a new Event
   *
   * @param type the type of this event
   * @param taskID the ID of the task which was changed
   */
  public TaskEvent(@Nonnull TaskEventType type, @Nonnull GUID taskID) {
    // Events without an execution carry a null executionID and progress 0.
    this(type, taskID, null, 0);
  }

  /**
   * Create a new Event
   *
   * @param type the type of this event
   * @param taskID the ID of the task which was changed
   * @param executionID the executionID of a started or ended taskexecution
   */
  public TaskEvent(@Nonnull TaskEventType type, @Nonnull GUID taskID, @Nonnull GUID executionID) {
    // The private constructor runs first, so a null type or taskID is reported before a null
    // executionID.
    this(type, taskID, executionID, 0);
    if (executionID == null) {
      throw new IllegalArgumentException("executionID must not be null");
    }
  }

  /**
   * All public constructors pass through here, so type and taskID are never null afterwards.
   */
  private TaskEvent(@Nonnull TaskEventType type, @Nonnull GUID taskID, @Nullable GUID executionID, int progress) {
    this.progress = progress;
    if (type == null) {
      throw new IllegalArgumentException("type must not be null");
    }
    if (taskID == null) {
      throw new IllegalArgumentException("taskID must not be null");
    }
    this.executionID = executionID;
    this.type = type;
    this.taskID = taskID;
  }

  /**
   * Create a new Event with PROGRESS
   *
   * @param progress the current progress between 0-100
   * @param taskID the ID of the task which was changed
   * @param executionID the executionID of a started or ended taskexecution
   */
  public TaskEvent(int progress, @Nonnull GUID taskID, @Nonnull GUID executionID) {
    // Progress is stored unchecked; nothing here enforces the documented 0-100 range.
    this(TaskEventType.PROGRESS, taskID, executionID, progress);
    if (executionID == null) {
      throw new IllegalArgumentException("executionID must not be null");
    }
  }

  /**
   * @return the type of this event
   */
  public @Nonnull TaskEventType getType() {
    return type;
  }

  /**
   * The ID of the changed task
   *
   * @return the ID of the changed task
   */
  public @Nonnull GUID getTaskID() {
    return taskID;
  }

  /**
   * @return if the type of the event is {@link TaskEventType#PROGRESS}, this returns the new progress, otherwise 0
   */
  public int getProgress() {
    return this.progress;
  }

  /**
   * @return the executionID of executionstart, executionend and progress events
   */
  public @Nullable GUID getExecutionID() {
    return this.executionID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Omits executionID and progress, e.g. "<taskID> PROGRESS".
    return taskID+" "+type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Uses only taskID and type, matching equals.
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( taskID == null ) ? 0 : taskID.hashCode() );
    result = prime * result + ( ( type == null ) ? 0 : type.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    // Equality ignores executionID and progress: two PROGRESS events of one task with different
    // values are equal.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    TaskEvent other = (TaskEvent)obj;
    if (taskID == null) {
      if (other.taskID != null) {
        return false;
      }
    } else if (!taskID.equals( other.taskID )) {
      return false;
    }
    if (type != other.type) {
      return false;
    }
    return true;
  }

}
