package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.internalapi.NextExecutionDescription;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * JSON data object describing one task for the web interface. Only id, name and description are
 * set by the public constructor; every other field keeps its Java default until a setter is
 * called.
 */
@JsonData
@Schema( description = "Model representing a task with various attributes." )
public class TaskDescription {

    @Schema( description = "Unique identifier of the task.", example = "b6nmv97sutmnvhtw8hen0yh7y" )
    private String id;

    /**
     * Stays 0 until setLastmodified is called.
     */
    @Schema( description = "Timestamp of the last modification." )
    private long lastmodified;

    @Schema( description = "Name of the task.", example = "Sample Task" )
    private String name;

    @Schema( description = "Description of the task.", example = "This is a sample task." )
    private String description;

    /**
     * Null until setOwner is called.
     */
    @Schema( description = "Owner of the task.", example = "user123" )
    private String owner;

    /**
     * The boolean flags default to false, so a description that was never filled in reads as
     * inactive and not a system task.
     */
    @Schema( description = "Indicates if the task is active." )
    private boolean active;

    @Schema( description = "Indicates if the owner is deactivated." )
    private boolean ownerDeactivated;

    /**
     * Object and list fields stay null until set; callers must handle null as well as empty lists.
     */
    @Schema( description = "Next execution details of the task." )
    private NextExecutionDescription nextExecution;

    @Schema( description = "List of triggers associated with the task." )
    private List<TriggerDescription> trigger;

    @Schema( description = "List of jobs associated with the task." )
    private List<JobDescription> jobs;

    @Schema( description = "List of result actions associated with the task." )
    private List<ResultActionDescription> results;

    @Schema( description = "Series description of the task." )
    private SerieDescription serie;

    @Schema( description = "History of the task." )
    private List<HistoryDescription> history;

    /**
     * Set independently of whether history or the other detail lists are filled; nothing here
     * keeps the flag and the lists consistent.
     */
    @Schema( description = "Indicates if full details are available." )
    private boolean fullDetails;

    /**
     * Read and written through getAvailables and setAvailables, not through methods named after
     * this field.
     */
    @Schema( description = "Available keys for the task." )
    private AvailableKeyListDescription availableKeys;

    /**
     * True marks a task that runs with privileged scope rather than as its owner.
     */
    @Schema( description = "Indicates if this is a system task (executed with privileged scope)." )
    private boolean systemTask;

    /**
     * Private no-arg constructor.
     */
    private TaskDescription() {
    }

    /**
     * Constructs a new TaskDescription with the specified ID, name, and description.
     *
     * @param id          the unique identifier of the task
     * @param name        the name of the task
     * @param description the description of the task
     */
    public TaskDescription( String id, String name, String description ) {
        // The constructor does no validation; a null id, name or description is stored as given.
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * @return the unique identifier of the task.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the unique identifier of the task.
     *
     * @param id the identifier to set
     */
    public void setId( String id ) {
        this.id = id;
    }

    /**
     * @return the timestamp of the last modification.
     */
    public long getLastmodified() {
        return lastmodified;
    }

    /**
     * Sets the timestamp of the last modification.
     *
     * @param lastmodified the timestamp to set
     */
    public void setLastmodified( long lastmodified ) {
        this.lastmodified = lastmodified;
    }

    /**
     * @return the name of the task.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the task.
     *
     * @param name the name to set
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the description of the task.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the task.
     *
     * @param description the description to set
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * @return the owner of the task.
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the owner of the task.
     *
     * @param owner the owner to set
     */
    public void setOwner( String owner ) {
        this.owner = owner;
    }

    /**
     * @return {@code true} if the task is active; {@code false} otherwise.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Marks the task as active or inactive.
     *
     * @param active {@code true} to activate the task, {@code false} to deactivate
     */
    public void setActive( boolean active ) {
        this.active = active;
    }

    /**
     * @return the list of triggers associated with the task.
     */
    public List<TriggerDescription> getTrigger() {
        return trigger;
    }

    /**
     * Sets the list of triggers for the task.
     *
     * @param trigger the list of {@link TriggerDescription} objects to set
     */
    public void setTrigger( List<TriggerDescription> trigger ) {
        // The given list itself is stored, so later changes the caller makes to it show up in this
        // description.
        this.trigger = trigger;
    }

    /**
     * @return the list of jobs associated with the task.
     */
    public List<JobDescription> getJobs() {
        return jobs;
    }

    /**
     * Sets the list of jobs for the task.
     *
     * @param jobs the list of {@link JobDescription} objects to set
     */
    public void setJobs( List<JobDescription> jobs ) {
        // The caller's list is stored as given, without a copy.
        this.jobs = jobs;
    }

    /**
     * @return the list of result actions associated with the task.
     */
    public List<ResultActionDescription> getResults() {
        return results;
    }

    /**
     * Sets the list of result actions for the task.
     *
     * @param results the list of {@link ResultActionDescription} objects to set
     */
    public void setResults( List<ResultActionDescription> results ) {
        // The caller's list is stored as given, without a copy.
        this.results = results;
    }

    /**
     * Sets the series description for the task.
     *
     * @param serie the {@link SerieDescription} to set
     */
    public void setSerie( SerieDescription serie ) {
        this.serie = serie;
    }

    /**
     * @return the series description of the task.
     */
    public SerieDescription getSerie() {
        return serie;
    }

    /**
     * @return the list of historical descriptions of the task.
     */
    public List<HistoryDescription> getHistory() {
        return history;
    }

    /**
     * Sets the historical descriptions of the task.
     *
     * @param history the list of {@link HistoryDescription} objects to set
     */
    public void setHistory( List<HistoryDescription> history ) {
        // The caller's list is stored as given, without a copy.
        this.history = history;
    }

    /**
     * @return {@code true} if full details are available; {@code false} otherwise.
     */
    public boolean isFullDetails() {
        return fullDetails;
    }

    /**
     * Indicates if full details of the task are available.
     *
     * @param fullDetails {@code true} to set full details, {@code false} otherwise
     */
    public void setFullDetails( boolean fullDetails ) {
        this.fullDetails = fullDetails;
    }

    /**
     * Gets the next execution description.
     *
     * @return the next execution description
     */
    public NextExecutionDescription getNextExecution() {
        return nextExecution;
    }

    /**
     * Sets the next execution description.
     *
     * @param nextExecution the next execution description
     */
    public void setNextExecution( NextExecutionDescription nextExecution ) {
        this.nextExecution = nextExecution;
    }

    /**
     * Sets the available keys for the task.
     *
     * @param availableKeys the available keys
     */
    public void setAvailables( AvailableKeyListDescription availableKeys ) {
        // Null is accepted and clears the available keys.
        this.availableKeys = availableKeys;
    }

    /**
     * @return the available keys for the task
     */
    public AvailableKeyListDescription getAvailables() {
        return availableKeys;
    }

    /**
     * @return {@code true} when the task is executed with privileged scope, {@code false} otherwise
     */
    public boolean isSystemTask() {
        return systemTask;
    }

    /**
     * Sets whether the task is executed with privileged scope.
     *
     * @param systemTask {@code true} for a system task, {@code false} otherwise
     */
    public void setSystemTask( boolean systemTask ) {
        this.systemTask = systemTask;
    }

    /**
     * Checks if the owner of the task is marked as deactivated.
     *
     * @return {@code true} if the owner is deactivated.
     */
    public boolean isOwnerDeactivated() {
        return ownerDeactivated;
    }

    /**
     * Sets whether the owner is deactivated.
     *
     * @param ownerDeactivated {@code true} if the owner is deactivated.
     */
    public void setOwnerDeactivated( boolean ownerDeactivated ) {
        this.ownerDeactivated = ownerDeactivated;
    }
}
