package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.internalapi.NextExecutionDescription;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Model of a single task, containing all data needed, rendered by the ui.
 */
@JsonData
@Schema(description = "Model representing a task with various attributes.")
public class TaskDescription
{
  /**
   * The schema annotations only describe each field for the API documentation; the stored values
   * are not checked against them.
   */
  @Schema(description = "Unique identifier of the task.",
          example = "b6nmv97sutmnvhtw8hen0yh7y")
  private String id;

  /**
   * Primitive fields stay 0 or false when the three-argument constructor is used or the body
   * leaves them out.
   */
  @Schema(description = "Timestamp of the last modification.")
  private long lastmodified;

  @Schema(description = "Name of the task.",
          example = "Sample Task")
  private String name;

  @Schema(description = "Description of the task.",
          example = "This is a sample task.")
  private String description;

  @Schema(description = "Owner of the task.",
          example = "user123")
  private String owner;

  @Schema(description = "Group of the task.")
  private String group;

  /**
   * active and ownerDeactivated are independent flags; nothing in this class ties one to the
   * other.
   */
  @Schema(description = "Indicates if the task is active.")
  private boolean active;

  @Schema(description = "Indicates if the owner is deactivated.")
  private boolean ownerDeactivated;

  @Schema(description = "Next execution details of the task.")
  private NextExecutionDescription nextExecution;

  /**
   * The singular name holds a list; getTrigger and setTrigger use the same singular name.
   */
  @Schema(description = "List of triggers associated with the task.")
  private List<TriggerDescription> trigger;

  @Schema(description = "List of jobs associated with the task.")
  private List<JobDescription> jobs;

  @Schema(description = "List of result actions associated with the task.")
  private List<ResultActionDescription> results;

  @Schema(description = "Series description of the task.")
  private SerieDescription serie;

  /**
   * History entries are stored as passed; fullDetails tells whether they are complete or a limited
   * set.
   */
  @Schema(description = "History of the task.")
  private List<HistoryDescription> history;

  /**
   * false means the task carries only a limited set of details.
   */
  @Schema(description = "Indicates if full details are available.")
  private boolean fullDetails;

  /**
   * Read and written through getAvailables and setAvailables, whose names differ from the field
   * name.
   */
  @Schema(description = "Available keys for the task.")
  private AvailableKeyListDescription availableKeys;

  /**
   * Defaults to false; only setSystemTask changes it.
   */
  @Schema(description = "Indicates if this is a system task (executed with privileged scope).")
  private boolean systemTask;

  @SuppressWarnings("unused")
  private TaskDescription()
  {
    //for GSON
  }

  /**
   * @param id          the id
   * @param name        the name
   * @param description the description
   */
  public TaskDescription( String id, String name, String description )
  {
    // Only id, name and description are set here; the lists, serie, history, nextExecution, owner
    // and availableKeys stay null until their setters run.
    this.id = id;
    this.name = name;
    this.description = description;
  }

  /**
   * Id of the task
   *
   * @return the id of this task
   */
  public String getId()
  {
    return id;
  }

  /**
   * Sets the id of this task
   *
   * @param id id of task
   */
  public void setId( String id )
  {
    // Unlike the other request classes, the id can be replaced after construction.
    this.id = id;
  }

  /**
   * The timestamp of the last change.
   *
   * @return the timestamp of the last change.
   */
  public long getLastmodified()
  {
    return lastmodified;
  }

  /**
   * Sets the lastModified of this task
   *
   * @param lastmodified the timestamp of the last change.
   */
  public void setLastmodified( long lastmodified )
  {
    this.lastmodified = lastmodified;
  }

  /**
   * The task name.
   *
   * @return the task name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the name of this task
   *
   * @param name name of task
   */
  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * The task description text.
   *
   * @return the task description text
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Sets the description of this task
   *
   * @param description description of task
   */
  public void setDescription( String description )
  {
    this.description = description;
  }

  /**
   * The owner of the task
   *
   * @return the owner of the task
   */
  public String getOwner()
  {
    return owner;
  }

  /**
   * Sets the owner of the task
   *
   * @param owner the owner of this task
   */
  public void setOwner( String owner )
  {
    this.owner = owner;
  }

  /**
   * Returns if the task is active and will run if the triggers matches.
   *
   * @return true if the task is active.
   */
  public boolean isActive()
  {
    return active;
  }

  /**
   * Sets the active state of the task.
   *
   * @param active if a task is active or not
   */
  public void setActive( boolean active )
  {
    this.active = active;
  }

  /**
   * Returns the list of trigger of the task.
   *
   * @return the list of trigger of the task.
   */
  public List<TriggerDescription> getTrigger()
  {
    return trigger;
  }

  /**
   * Sets the triggers of this task
   *
   * @param trigger the triggers of this task
   */
  public void setTrigger( List<TriggerDescription> trigger )
  {
    // The list is stored as passed, not copied, so later changes by the caller show through; the
    // same holds for jobs and results.
    this.trigger = trigger;
  }

  /**
   * Returns the list of jobs of the task.
   *
   * @return the list of jobs of the task.
   */
  public List<JobDescription> getJobs()
  {
    return jobs;
  }

  /**
   * Sets the jobs of this task
   *
   * @param jobs the jobs of this task
   */
  public void setJobs( List<JobDescription> jobs )
  {
    this.jobs = jobs;
  }

  /**
   * Returns the list of result actions of the task.
   *
   * @return the list of result actions of the task.
   */
  public List<ResultActionDescription> getResults()
  {
    return results;
  }

  /**
   * Sets the result actions of this task
   *
   * @param results the result actions of this task
   */
  public void setResults( List<ResultActionDescription> results )
  {
    this.results = results;
  }

  /**
   * Sets the serie description of this task
   *
   * @param serie the serie description of this task
   */
  public void setSerie( SerieDescription serie )
  {
    this.serie = serie;
  }

  /**
   * Serie description of this task
   *
   * @return the serie description of this task
   */
  public SerieDescription getSerie()
  {
    return serie;
  }

  /**
   * last execution history of the task.
   *
   * @return history the history
   */
  public List<HistoryDescription> getHistory()
  {
    return history;
  }

  /**
   * set last execution history of the task.
   *
   * @param history the history to be set
   */
  public void setHistory( List<HistoryDescription> history )
  {
    this.history = history;
  }

  /**
   * Returns if the history contains all details or a limited set of details.
   *
   * @return true if all details are in the history
   */
  public boolean isFullDetails()
  {
    return fullDetails;
  }

  /**
   * Set the information if this task contains all details.
   *
   * @param fullDetails true if task contains all details
   */
  public void setFullDetails( boolean fullDetails )
  {
    this.fullDetails = fullDetails;
  }

  /**
   * Gets the next execution
   *
   * @return the next execution description
   */
  public NextExecutionDescription getNextExecution()
  {
    return nextExecution;
  }

  /**
   * Sets the next execution
   *
   * @param nextExecution the next execution description
   */
  public void setNextExecution( NextExecutionDescription nextExecution )
  {
    this.nextExecution = nextExecution;
  }

  /**
   * Sets availables keys of task
   *
   * @param availables the available keys
   */
  public void setAvailables( AvailableKeyListDescription availables )
  {
    this.availableKeys = availables;
  }

  /**
   * Gets the available keys
   *
   * @return the available keys
   */
  public AvailableKeyListDescription getAvailables()
  {
    return availableKeys;
  }

  /**
   * Indicates if this is a system task.
   *
   * @return true if the task is an system tasks.
   */
  public boolean isSystemTask()
  {
    return systemTask;
  }

  /**
   * Sets the system flag for this task.
   *
   * @param systemTask true if the task is an system tasks.
   */
  public void setSystemTask( boolean systemTask )
  {
    this.systemTask = systemTask;
  }


  /**
   * Gets the group of this task.
   *
   * @return the group or null
   */
  public String getGroup()
  {
    return group;
  }

  /**
   * Sets the group of this task.
   *
   * @param group the group or null
   */
  public void setGroup( String group )
  {
    this.group = group;
  }

  /**
   * Gets if the owner is deactivated
   *
   * @return true if the owner is deactivated
   */
  public boolean isOwnerDeactivated()
  {
    return ownerDeactivated;
  }

  /**
   * Sets if the owner is deactivated
   *
   * @param ownerDeactivated true if the owner is deactivated
   */
  public void setOwnerDeactivated( boolean ownerDeactivated )
  {
    this.ownerDeactivated = ownerDeactivated;
  }
}
